/*
 * Calls calculateInSampleSize with options that hold only outWidth and outHeight, as a bounds-only
 * decode leaves them.
 */
package com.mellavia.comicReader.tools;

import static org.junit.Assert.assertEquals;

import android.graphics.BitmapFactory;

import com.milero.mebooks.AppTestCase;

import org.junit.Test;

public class BitmapUtilsTest extends AppTestCase {

	static int sampleSize(int width, int height, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.outWidth = width;
		options.outHeight = height;
		return BitmapUtils.calculateInSampleSize(options, reqWidth, reqHeight);
	}

	@Test
	public void sampleSizeIsTheLargestPowerOfTwoThatKeepsBothSidesAtLeastAsAsked() {
		assertEquals(1, sampleSize(800, 1200, 1000, 1000));
		assertEquals(1, sampleSize(1999, 4000, 1000, 1000));
		// 4000x3000 halves once to 2000x1500, and both sides are still at least 1000. Halving
		// again gives a height of 750, so the result is 2.
		assertEquals(2, sampleSize(4000, 3000, 1000, 1000));
		assertEquals(4, sampleSize(4000, 4000, 1000, 1000));
		assertEquals(2, sampleSize(600, 600, 150, 300));
	}
}
