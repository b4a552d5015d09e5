package com.mellavia.reader.curl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mellavia.reader.model.Page;

import java.util.ArrayList;

/**
 * Feeds the curl view with the open book's page images. Sheet i is page 2i on its front and
 * page 2i + 1 on its back; a side past the last page stays blank.
 */
public class PageProviderAdapter implements PageProvider {

	final CurlActivity activity;

	public PageProviderAdapter(CurlActivity activity) {
		this.activity = activity;
	}

	@Override
	public int getPageCount() {
		// Rounds up: 5 pages fill 3 sheets, the last with a blank back.
		return (activity.appManager.getInstalledBook().getPages().size() + 1) / 2;
	}

	@Override
	public void fillPageBitmaps(PageBitmaps bitmaps, int index, int width, int height) {
		// Side 1 is the front, 2 the back.
		bitmaps.setBitmap(loadBitmap(index * 2, width, height), 1);
		bitmaps.setBitmap(loadBitmap(index * 2 + 1, width, height), 2);
	}

	/**
	 * The page's image scaled to width x height, or null when there is no such page or image.
	 */
	private Bitmap loadBitmap(int pageIndex, int width, int height) {
		ArrayList<Page> pages = activity.appManager.getInstalledBook().getPages();
		if (pageIndex >= pages.size())
			return null;
		// A file that cannot be decoded leaves the side blank.
		Bitmap bitmap = BitmapFactory.decodeFile(activity.appManager.getDownloadPath() + "/"
				+ pages.get(pageIndex).getName());
		if (bitmap == null)
			return null;
		// Scaled to exactly width x height, without keeping the image's proportions.
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}
}
