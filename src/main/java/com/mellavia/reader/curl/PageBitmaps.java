package com.mellavia.reader.curl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * PageBitmaps stores current front and back bitmaps for bitmap curl and
 * converts them to power of two sized bitmaps for texture mapping.
 */
public class PageBitmaps {

	private Bitmap frontBitmap;
	private Bitmap backBitmap;
	private boolean dirty;
	/**
	 * frontColor and backColor stores solid background color for front and back
	 * texture.
	 */
	private int frontColor;
	private int backColor;

	public PageBitmaps() {
		this.init();
	}

	/**
	 * Returns solid background color for the front page (1) or the back page
	 * (any other value).
	 * 
	 * @param type
	 */
	public int getColor(int type) {
		int color;
		switch (type) {
		case 1:
			color = frontColor;
			break;
		default:
			color = backColor;
			break;
		}
		return color;
	}

	/**
	 * Rounds up to the next power of two and keeps exact powers as they are: 600 gives 1024, 512
	 * stays 512. The decrement first is what keeps 512 from becoming 1024. An input of 0 comes
	 * back as 0.
	 */
	private int nextPowerOfTwo(int value) {
		value--;
		value |= value >> 1;
		value |= value >> 2;
		value |= value >> 4;
		value |= value >> 8;
		value |= value >> 16;
		value |= value >> 32;
		value++;
		return value;
	}

	/**
	 * Copies the page into the top-left of a larger power-of-two bitmap. Bounds is set to the part
	 * actually used: 600x900 becomes 1024x1024, giving bounds 0.586 by 0.879.
	 */
	private Bitmap toPowerOfTwoBitmap(Bitmap bitmap, RectF bounds) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int w = nextPowerOfTwo(width);
		int h = nextPowerOfTwo(height);

		Bitmap newBitmap = Bitmap.createBitmap(w, h, bitmap.getConfig());

		Canvas canvas = new Canvas(newBitmap);
		canvas.drawBitmap(bitmap, 0, 0, null);

		// Draw a shadow line along the left edge

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.MITER);
		paint.setStrokeCap(Paint.Cap.SQUARE);
		paint.setColor(Color.parseColor("#ff363636"));
		paint.setStrokeWidth(4);
		paint.setAlpha(100);
		
		// The line is only as tall as the source page, not the padded bitmap. Half of the 4 px
		// stroke falls left of x = 0.
		canvas.drawLine(0, 0, 0, height, paint);
		
		bounds.set(0, 0, (float) width / w, (float) height / h);
		return newBitmap;
	}

	/**
	 * Returns texture page as power of two sized bitmap.
	 * 
	 * @param bounds
	 *            Gets set to contain texture coordinates for power of two
	 *            bitmap.
	 * @param index
	 *            Texture index, 1 for the front bitmap, any other value for
	 *            the back bitmap.
	 * @return Bitmap to be used for the texture page.
	 */
	public Bitmap getBitmap(RectF bounds, int index) {
		Bitmap bitmap;
		switch (index) {
		case 1:
			bitmap = toPowerOfTwoBitmap(frontBitmap, bounds);
			break;
		default:
			bitmap = toPowerOfTwoBitmap(backBitmap, bounds);
			break;
		}
		return bitmap;
	}

	/**
	 * Returns true if page bitmaps have been updated but not applied to texture
	 * maps.
	 * 
	 * @return True if page bitmaps have been updated.
	 */
	public boolean isDirty() {
		return dirty;
	}

	/**
	 * Check if we have distinct bitmaps for front and back page.
	 * 
	 * @return True if we have distinct bitmaps for both sides of the page.
	 */
	public boolean hasDistinctBitmaps() {
		// After setBitmap with index 3, both fields hold the same object, so this returns false.
		return !frontBitmap.equals(backBitmap);
	}

	/**
	 * Creates new blank bitmaps filled with the front and back colors.
	 */
	public void recreateBlankBitmaps() {

		if (frontBitmap != null) {
			frontBitmap.recycle();
			System.gc();
		}
		frontBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
		frontBitmap.eraseColor(frontColor);

		if (backBitmap != null) {
			backBitmap.recycle();
			System.gc();
		}
		backBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
		backBitmap.eraseColor(backColor);

		dirty = false;
	}

	/**
	 * The colors must be set before recreateBlankBitmaps, which fills the bitmaps with them.
	 */
	public void init() {
		backColor = Color.WHITE;
		frontColor = Color.WHITE;
		recreateBlankBitmaps();
	}

	/**
	 * Sets new bitmap for page index.
	 * 
	 * @param bitmap
	 *            New bitmap, or null to use a blank bitmap filled with the
	 *            page color.
	 * @param index
	 *            1 for the front side, 2 for the back side, 3 for both sides.
	 */
	public void setBitmap(Bitmap bitmap, int index) {

		// A null bitmap gets the back color only for index 2. Index 1, index 3 and any other value
		// get the front color.
		if (bitmap == null) {
			bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
			if (index == 2) {
				bitmap.eraseColor(backColor);
			} else {
				bitmap.eraseColor(frontColor);
			}
		}

		switch (index) {
		case 1:
			// A bitmap the other side still shows, as after index 3, is not recycled
			if (this.frontBitmap != null && frontBitmap != backBitmap)
				frontBitmap.recycle();
			frontBitmap = bitmap;
			break;

		case 2:
			if (backBitmap != null && backBitmap != frontBitmap)
				backBitmap.recycle();
			backBitmap = bitmap;
			break;

		// Both fields end up referencing one bitmap. The fall-through into default only breaks.
		case 3:
			// Store bitmap to both sides
			if (this.frontBitmap != null)
				frontBitmap.recycle();

			if (backBitmap != null)
				backBitmap.recycle();

			this.backBitmap = bitmap;
			this.frontBitmap = bitmap;
		default:
			break;
		}
		// Set for every index, including values the switch ignores.
		dirty = true;
	}
}
