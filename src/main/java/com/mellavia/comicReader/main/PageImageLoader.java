/*
 * Background task that decodes one page JPEG at a reduced sample size and then shows it in the
 * page's zoom view. doInBackground passes the page number to loadPageBitmap, which builds the
 * folder path and calls decodeScaledBitmap. onPostExecute then calls showPage on the UI thread.
 * showPage reads and writes the shared appManager state (scale, stored zoom size, pending flags,
 * position), places the zoom view and panel overlays, and sends touches to the page's gesture
 * detector.
 */
package com.mellavia.comicReader.main;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

import com.mellavia.comicReader.tools.BitmapUtils;
import com.mellavia.comicReader.tools.PageLayoutHelper;
import com.mellavia.shop.utils.ProductPaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class PageImageLoader extends AsyncTask {

	final Page page;
	/**
	 * Checked in showPage; if it has been cleared, all view setup is skipped, but advanceTutorial
	 * still runs.
	 */
	WeakReference<Page> pageRef;
	/**
	 * Set by loadPageBitmap on the background thread and read again by getBitmapHeight, so
	 * showPage relies on loadPageBitmap having run first.
	 */
	String pageNumber;
	String folderPath;

    /**
     * holder is the page that gets updated; weakPage is only weakly held, and if it has been
     * collected by the time decoding ends, the view setup is skipped.
     */
    public PageImageLoader(Page holder, Page weakPage) {
        page = holder;
        pageRef = new WeakReference<Page>(weakPage);
    }

    // Descodifica la imagen de la página
    protected Bitmap loadPageBitmap(String... params) {
        pageNumber = params[0];
        // For comic X and page 3, this builds the Comics directory plus "X/content/", and the file
        // read is X_page3.jpg inside it.
        folderPath = ProductPaths.getDirectoryFor("Comics") + page.appManager.getComic().getName() + "/content/"; 
        Bitmap b = decodeScaledBitmap(folderPath, pageNumber);
        return b;
    }



    /**
     * Decodes the whole file again with no sample size, so the height returned is the file's own
     * height and not the height of the downsampled bitmap shown.
     */
    private int getBitmapHeight(){
        InputStream fis;
        Bitmap bitmap=null;
        try {
            File myFile = new File(folderPath, page.appManager.getComic().getName() + "_page" + pageNumber + ".jpg");
            fis = new FileInputStream(myFile);
            bitmap = BitmapFactory.decodeStream(fis);
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap.getHeight();
    }
    
    // Decode page image
    private Bitmap decodeScaledBitmap(String folderPath, String pageNum) {
    	
		Options bmpFactoryOptions = new BitmapFactory.Options();              
	    // The first pass fills only the width and height fields of the options and returns no
	    // pixels.
	    bmpFactoryOptions.inJustDecodeBounds = true;
        Bitmap bmp = BitmapFactory.decodeFile(folderPath + page.appManager.getComic().getName() + "_page" + pageNum + ".jpg", bmpFactoryOptions);
        // The sample size comes from those bounds measured against a 1000 by 1000 target, and the
        // second decode uses the same options.
        bmpFactoryOptions.inSampleSize = BitmapUtils.calculateInSampleSize( bmpFactoryOptions, 1000, 1000);
        bmpFactoryOptions.inJustDecodeBounds = false;
        
        bmp = BitmapFactory.decodeFile(folderPath + page.appManager.getComic().getName() + "_page" + pageNum + ".jpg", bmpFactoryOptions);

        // Marks the bitmap as default density (160 dpi).
        bmp.setDensity(DisplayMetrics.DENSITY_DEFAULT);
			        
	    return bmp;
    }


    @Override
    protected Object doInBackground(Object[] params) {
        // params[0] is the page number string that is put into the file name.
        return loadPageBitmap((String) params[0]);
    }

    @Override
    protected void onPostExecute(Object result) {
        showPage((Bitmap) result);
    }

    protected void showPage(Bitmap bitmap) {
    	
        if (null != pageRef.get()) {
            
            // The file's full height chooses the shared scale: exactly 1456 gives 0.95, and any
            // other height gives 1. The Y scale below becomes 2 times this value, for example 1.9.
            if(getBitmapHeight()==1456){
                page.appManager.scale=0.95F;
            }else{
                page.appManager.scale=1F;
            }

            page.zoomImage.setImageBitmap(bitmap);
            
            // Reinicia el estado en la primera página doble en vertical
            if (page.appManager.isPortrait() && page.appManager.isDoublePage() && page.appManager.isFirstPage()) {
            	// Clears all three pending flags and resets the position to 0 before the view is
            	// sized or placed.
            	page.appManager.pendingSlide=false;
            	page.appManager.pendingShift=false;
            	page.appManager.pendingZoom=false;
	            page.appManager.setPosition(0);
            }

			// La vista no se generó todavía
			if (page.appManager.getZoomWidth()==0) {
				    
				// A stored zoom width of 0 means no size has been recorded yet, so measuring waits
				// for layout through post. Overlays, scaling, showing, positioning and shifting
				// all run after storeViewSize inside this runnable.
				page.zoomImage.post(new Runnable() {
				@Override
				public void run() {
		        	// Guarda las medidas de la página
		            PageLayoutHelper.storeViewSize(page, page.zoomImage);
		            PageLayoutHelper.addPanelOverlays(page);
		            // Then shown and placed like the pages loaded once the size is known
		            page.zoomImage.setScaleX(2F);
		            page.zoomImage.setScaleY(page.appManager.scale*2F);
		            page.zoomImage.setVisibility(View.VISIBLE);
		            PageLayoutHelper.positionZoomImage(page);
		            PageLayoutHelper.shiftPanels(page);
				}
				});
				
			}else{
				
	        	// A size is already stored, so it is copied into the page, and the view's left
	        	// edge is set to x equal to that width.
	        	page.zoomWidth = page.appManager.getZoomWidth();
	        	page.zoomHeight = page.appManager.getZoomHeight();
	            PageLayoutHelper.addPanelOverlays(page);
	            page.zoomImage.setScaleX(2F);
	            page.zoomImage.setScaleY(page.appManager.scale*2F);
	            page.zoomImage.setX(page.zoomWidth);
        		page.zoomImage.setVisibility(View.VISIBLE);
	        }

            // Posted in both branches. Posts run in order, so in the zero-width case this
            // positioning runs again after the one in the first runnable.
            page.zoomImage.post(new Runnable() {
            @Override
            public void run() {
                // Placed once laid out with its bitmap: x is kept from the view's new left
                PageLayoutHelper.positionZoomImage(page);
            }
            });

            // Runs at once in both branches. In the zero-width case it also runs later inside the
            // posted runnable.
            PageLayoutHelper.shiftPanels(page);

            // Each touch stores the touched view as rootView before the event goes to the gesture
            // detector.
            page.zoomImage.setOnTouchListener(new OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {

                    // Guarda el rootView
                    page.rootView=v;

                    // Pasar eventos al gestureDetector
                    return page.gestureDetector.onTouchEvent(event);
                }
            });

        }

        // Runs even when the weak reference has been cleared.
        page.advanceTutorial();

    }

}
