/*
 * Holds one book's or comic's data in plain fields with getters and setters, a shape Gson fills
 * directly; ComicLoadTask reads one from "<id>.json" or, when that file is absent, builds one with
 * an empty-hotspot page for each parsed panel list.
 */
package com.mellavia.reader.model;

import java.util.ArrayList;

/**
 * An installed picture book as read from its .plist, and cached as .json.
 */
public class BookInstalled {

	private String name;
	private String bookCover;
	private String pageSize;
	// Landscape and portrait page positions, "{x,y}"
	private String pagePos;
	private String pagePosPortrait;
	private int pageCount;
	/**
	 * Page sorts by id; a fresh comic numbers its pages from 0 with names from "<id>_page1.jpg"
	 * upward, so id i pairs with image i + 1.
	 */
	private ArrayList<Page> pages;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getBookCover() {
		return bookCover;
	}

	public void setBookCover(String bookCover) {
		this.bookCover = bookCover;
	}

	public String getPageSize() {
		return pageSize;
	}

	public void setPageSize(String pageSize) {
		this.pageSize = pageSize;
	}

	public String getPagePos() {
		return pagePos;
	}

	public void setPagePos(String pagePos) {
		this.pagePos = pagePos;
	}

	public String getPagePosPortrait() {
		return pagePosPortrait;
	}

	public void setPagePosPortrait(String pagePosPortrait) {
		this.pagePosPortrait = pagePosPortrait;
	}

	public int getPageCount() {
		return pageCount;
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

	public ArrayList<Page> getPages() {
		return pages;
	}

	public void setPages(ArrayList<Page> pages) {
		this.pages = pages;
	}
}
