package com.mellavia.reader.curl;

/**
 * Provider for feeding 'book' with bitmaps which are used for rendering pages.
 */
public interface PageProvider {

	/** Get the count of pages. */
	int getPageCount();

	/**
	 * Called when page bitmaps are about to be rendered.
	 * 
	 * @param bitmaps
	 *            PageBitmaps to be updated.
	 */
	void fillPageBitmaps(PageBitmaps bitmaps, int page, int width, int height);

}
