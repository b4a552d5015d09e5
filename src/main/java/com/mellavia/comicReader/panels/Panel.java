package com.mellavia.comicReader.panels;

import java.io.Serializable;

/**
 * One panel of a comic page, in fractions of the page size: x and y are its top left corner, read
 * back as left and top.
 */
public class Panel implements Serializable{
	/**
	 * With no serialVersionUID, changing these fields changes the computed one, and an older
	 * serialized Panel no longer reads back.
	 */
	private float x;
	private float y;
	private float width;
	private float height;

	public float getLeft() {
		return this.x;
	}
	public void setX(float x) {
		this.x = x;
	}
	public float getTop() {
		return this.y;
	}
	public void setY(float y) {
		this.y = y;
	}
	public float getWidth() {
		return this.width;
	}
	public void setWidth(float width) {
		this.width = width;
	}
	public float getHeight() {
		return this.height;
	}
	public void setHeight(float height) {
		this.height = height;
	}
}
