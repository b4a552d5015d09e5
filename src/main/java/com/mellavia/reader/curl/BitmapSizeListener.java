/*
 * Callback interface through which an implementer receives a new width and height.
 */
package com.mellavia.reader.curl;

public interface BitmapSizeListener {
	public abstract void onSizeChanged(int width, int height);
}
