package com.mellavia.reader.curl;

/**
 * Both orientations show the book as a two-page spread; the hotspot view learns the spread's
 * width.
 */
public class SizeChangedListener implements BitmapSizeListener {

	final CurlActivity activity;

	public SizeChangedListener(CurlActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onSizeChanged(int width, int height) {
		// Set again on every size change, so a rotation still shows a spread; pageWidth gets the
		// view's full width.
		activity.curlView.setViewMode(2);
		activity.hotspotView.pageWidth = width;
	}
}
