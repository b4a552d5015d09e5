package com.mellavia.reader.curl;

import android.graphics.PointF;
import android.graphics.RectF;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the GL mesh drawing of one page. It holds the page's bitmaps; the calls that would
 * shape and draw the mesh do nothing.
 */
public class CurlMesh {

	/**
	 * One PageBitmaps for the mesh's life; the page provider refills it in place for each page the
	 * mesh shows.
	 */
	private final PageBitmaps pageBitmaps = new PageBitmaps();

	/** Front and back bitmaps of the page. */
	public PageBitmaps getPageBitmaps() {
		return pageBitmaps;
	}

	/** Rectangle of the page in world coordinates. */
	public void setRect(RectF r) {
	}

	/** True when the back of the page faces up, as on the left side of a spread. */
	public void setFlipTexture(boolean flipTexture) {
	}

	/** Curls the page along the line through pos, at right angles to dir. */
	public void setCurlPos(PointF pos, PointF dir, double radius) {
	}

	/** Lays the page flat. */
	public void reset() {
	}

	/** Loads the textures again, as after a new GL surface. */
	public void resetTexture() {
	}

	public void draw(GL10 gl) {
	}
}
