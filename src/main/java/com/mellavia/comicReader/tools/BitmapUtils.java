package com.mellavia.comicReader.tools;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

/**
 * Sizes for decoding the page images.
 */
public class BitmapUtils {

	/**
	 * The largest power of two that still leaves both sides at least the requested size, from
	 * options decoded with inJustDecodeBounds; a 4000x3000 image asked at 1000x1000 gives 2.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int height = options.outHeight;
		int width = options.outWidth;
		int inSampleSize = 1;

		// An image no larger than asked keeps 1, as does one over on one side but short on the
		// other: 3000x100 at 1000x1000.
		if (height > reqHeight || width > reqWidth) {
			int halfHeight = height / 2;
			int halfWidth = width / 2;
			// 1600x1200 asked at 150x150: halves 800x600 allow 2, 4 and 8, then 100x75 stop it at
			// 8, a 200x150 decode.
			while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	/**
	 * The screen's density bucket: "ldpi", "mdpi", "hdpi", "xhdpi", or "xxhdpi" above that.
	 */
	public static String getScreenDensity(Context context) {
		int density = context.getResources().getDisplayMetrics().densityDpi;
		// Each bound is inclusive: 213 dpi is under 240 and reads hdpi.
		if (density <= DisplayMetrics.DENSITY_LOW)
			return "ldpi";
		if (density <= DisplayMetrics.DENSITY_MEDIUM)
			return "mdpi";
		if (density <= DisplayMetrics.DENSITY_HIGH)
			return "hdpi";
		if (density <= DisplayMetrics.DENSITY_XHIGH)
			return "xhdpi";
		return "xxhdpi";
	}
}
