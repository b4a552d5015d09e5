package com.mellavia.comicReader.main;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

import com.mellavia.comicReader.tools.BitmapUtils;
import com.mellavia.comicReader.tools.PageLayoutHelper;
import com.mellavia.shop.utils.ProductPaths;

/**
 * Landscape zoom loader: decodes the full-size page image into the page's zoom view, the one a
 * panel zoom scales while pageImage shows the page whole, and wires its touches to the page's
 * gesture detector.
 */
public class PageLoader extends PageImageLoader {

    public PageLoader(Page holder, Page weakPage) {
        super(holder, weakPage);
    }

    // Descodifica la imagen de la página: X_page3.jpg for page "3" of a comic named X
    @Override
    protected Bitmap loadPageBitmap(String... params) {
        // params[0] is the page number as text, appended as is to the file name.
        String fileName = ProductPaths.getDirectoryFor("Comics") + page.appManager.getComic().getName() + "/content/"
                + page.appManager.getComic().getName() + "_page" + params[0] + ".jpg";

		Options bmpFactoryOptions = new BitmapFactory.Options();
	    // A bounds-only pass allocates no pixels; it fills outWidth and outHeight so the sample
	    // size is chosen before the real decode.
	    bmpFactoryOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileName, bmpFactoryOptions);
        // A 2400x1800 page asked at 1000x1000 keeps sample size 1: half its height, 900, is
        // already under 1000.
        bmpFactoryOptions.inSampleSize = BitmapUtils.calculateInSampleSize( bmpFactoryOptions, 1000, 1000);
        bmpFactoryOptions.inJustDecodeBounds = false;

        Bitmap bmp = BitmapFactory.decodeFile(fileName, bmpFactoryOptions);
        // A BitmapDrawable scales by the screen density over this one, so on a 320 dpi screen its
        // intrinsic size is twice its pixel size.
        bmp.setDensity(DisplayMetrics.DENSITY_DEFAULT);
        return bmp;
    }

    @Override
    protected void showPage(Bitmap bitmap) {

        // Does nothing once pageRef no longer holds the page.
        if (null != pageRef.get()) {

            page.zoomImage.setImageBitmap(bitmap);

            page.zoomImage.setOnTouchListener(new OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {

                    // Guarda el rootView
                    page.rootView=v;

                    // Pasar eventos al gestureDetector
                    return page.gestureDetector.onTouchEvent(event);
                }
            });

            // Runs after the image and its listener are in place, so the zoom is restored on the
            // new bitmap.
            PageLayoutHelper.restoreZoom(page);
        }

    }

}
