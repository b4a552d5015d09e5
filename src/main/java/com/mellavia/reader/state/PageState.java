package com.mellavia.reader.state;

import android.graphics.Path;

import com.mellavia.reader.audio.BookAudioPlayer;

/**
 * A hotspot whose narration is playing: the page it is on, its index on that page (kept as the
 * page count), its player and the outline drawn for it.
 */
public class PageState {

	private boolean highlighted;
	/**
	 * Defaults to 0, which is also a real page, so 0 does not mean "not set".
	 */
	private int page;
	private int pageCount;
	/**
	 * Both audio and path are null until set, so anyone holding a PageState checks them before
	 * use.
	 */
	private BookAudioPlayer audio;
	private Path path;

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getPageCount() {
		return pageCount;
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

	public BookAudioPlayer getAudio() {
		return audio;
	}

	public void setAudio(BookAudioPlayer audio) {
		this.audio = audio;
	}

	public Path getPath() {
		return path;
	}

	public void setPath(Path path) {
		this.path = path;
	}
}
