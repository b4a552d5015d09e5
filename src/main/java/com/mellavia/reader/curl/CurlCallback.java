package com.mellavia.reader.curl;

/**
 * Callback interface for renderer-GUI communication.
 */
public interface CurlCallback {
	/** Requests new set of bitmaps. */
	void requestBitmaps(int w, int h);

	/** Called on every new frame. */
	void onFrame();

	/** Called when surface has been created and is ready. */
	void onSurfaceReady();
}
