package com.mellavia.reader.model;

/**
 * One corner of a hotspot outline. Values below 2 are fractions of the page, larger values are
 * view pixels.
 */
public class Points {

	/**
	 * Example: x 0.5 is half the page across; x 300 is 300 view pixels.
	 */
	private float x;
	private float y;

	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
	}
}
