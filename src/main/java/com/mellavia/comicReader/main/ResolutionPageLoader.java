/*
 * Background task that decodes a page image and shows it in the page's plain image view. On xlarge
 * xhdpi screens it picks the full file; on all others it picks the "small" file. The flow is
 * doInBackground, then loadPageBitmap, then decodeResolutionBitmap, and onPostExecute calls
 * showPage on the UI thread. showPage sets the shared scale, stores or reuses the view size, adds
 * panel overlays, and sizes the hotspot view to the image, then animates it to that scale.
 */
package com.mellavia.comicReader.main;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.RelativeLayout;

import com.mellavia.comicReader.tools.BitmapUtils;
import com.mellavia.comicReader.tools.PageLayoutHelper;
import com.mellavia.shop.utils.ProductPaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class ResolutionPageLoader extends AsyncTask {

	final Page page;
	/**
	 * Checked in showPage; if it has been cleared, showPage does nothing at all.
	 */
	WeakReference<Page> pageRef;
    /**
     * Written by loadPageBitmap and read back by getBitmapHeight after decoding.
     */
    String pageNumber;
    String folderPath;

    public ResolutionPageLoader(Page holder, Page weakPage) {
        page = holder;
        pageRef = new WeakReference<Page>(weakPage);
    }

    // Descodifica la imagen de la página
    protected Bitmap loadPageBitmap(String... params) {
        pageNumber = params[0];
        folderPath = ProductPaths.getDirectoryFor("Comics") + page.appManager.getComic().getName() + "/content/";
        Bitmap b = decodeResolutionBitmap(folderPath, pageNumber);
        return b;
    }

    /**
     * Always opens the full-name file without the "small" suffix, so the scale for a page shown
     * from the small file still depends on the full file's height.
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
    private Bitmap decodeResolutionBitmap(String folderPath, String pageNum) {
    	
		Options bmpFactoryOptions = new BitmapFactory.Options();              
	    bmpFactoryOptions.inJustDecodeBounds = true;
        Bitmap bmp;

	    // Detecta si puede cargar resolución alta
	    int screenLayout = page.getResources().getConfiguration().screenLayout;
	    // Only xlarge screens with xhdpi
	    // density load the full file, all others load the file with the "small" suffix, e.g.
	    // X_page3small.jpg.
	    screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;
	    if (screenLayout == Configuration.SCREENLAYOUT_SIZE_XLARGE && BitmapUtils.getScreenDensity(page.getActivity()).equalsIgnoreCase("xhdpi")) {
	    	
	        // Carga imagen xhdpi
	        Log.d("RESOLUCION********", "MODO XHDPI");
	        // Bounds-only pass on the full file.
	        bmp = BitmapFactory.decodeFile(folderPath + page.appManager.getComic().getName() + "_page" + pageNum + ".jpg", bmpFactoryOptions);

		} else {
	    		    		    		
	        // Carga imagen mdpi
	        Log.d("RESOLUCION********", "MODO MDPI");
	        // Bounds-only pass on the "small" file, for example X_page3small.jpg.
	        bmp = BitmapFactory.decodeFile(folderPath + page.appManager.getComic().getName() + "_page" + pageNum + "small.jpg", bmpFactoryOptions);

		}
	    
        // The sample size is computed from the bounds of whichever file was read, against a 1000
        // by 1000 target.
        bmpFactoryOptions.inSampleSize = BitmapUtils.calculateInSampleSize( bmpFactoryOptions, 1000, 1000);
        bmpFactoryOptions.inJustDecodeBounds = false;
        
        // Carga imagen xhdpi si puede
	    if (screenLayout == Configuration.SCREENLAYOUT_SIZE_XLARGE && BitmapUtils.getScreenDensity(page.getActivity()).equalsIgnoreCase("xhdpi")) {
	        // Repeats the same screen test so the pixel pass reads the same file whose bounds set
	        // the sample size. If only one branch changed, the bounds would come from one file and
	        // the pixels from another.
	        bmp = BitmapFactory.decodeFile(folderPath + page.appManager.getComic().getName() + "_page" + pageNum + ".jpg", bmpFactoryOptions);
	    } else {
	        bmp = BitmapFactory.decodeFile(folderPath + page.appManager.getComic().getName() + "_page" + pageNum + "small.jpg", bmpFactoryOptions);
	    }
    	
	    // Marks the bitmap as default density (160 dpi).
	    bmp.setDensity(DisplayMetrics.DENSITY_DEFAULT);
			        
	    return bmp;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return loadPageBitmap((String) params[0]);
    }

    @Override
    protected void onPostExecute(Object result) {
        showPage((Bitmap) result);
    }

    protected void showPage(Bitmap bitmap) {
    	
        if (null != pageRef.get()) {
            
            // A full-file height of exactly 1456 gives a shared scale of 0.95; any other height
            // gives 1.
            if(getBitmapHeight()==1456){
                page.appManager.scale=0.95F;
            }else{
                page.appManager.scale=1F;
            }

            // Añade la vista y activa el gestureDectector segun el estado de la página
            page.pageImage.setScaleY(page.appManager.scale);
            // The Y scale is already applied when the bitmap is set, for example 0.95 for a height
            // of 1456.
            page.pageImage.setImageBitmap(bitmap);

			// La vista no se generó todavía
			if (page.appManager.getZoomWidth()==0) {
				    
				// No zoom width is stored yet, so the size is taken from pageImage after layout,
				// and only then are the overlays added.
				page.pageImage.post(new Runnable() {
				@Override
	            public void run() {
		        	// Guarda las medidas de la página
		            PageLayoutHelper.storeViewSize(page, page.pageImage);
		            PageLayoutHelper.addPanelOverlays(page);
	        	}
       	    	});
				
			}else{
    		
	        	// A size is already stored, so it is copied into the page and the overlays are
	        	// added at once.
	        	page.zoomWidth = page.appManager.getZoomWidth();
	        	page.zoomHeight = page.appManager.getZoomHeight();
	            PageLayoutHelper.addPanelOverlays(page);
				
	        }

        	// Solo se muestra si no es la primera página doble en vertical
        	if (!(page.appManager.isPortrait() && page.appManager.isDoublePage() && page.appManager.isFirstPage())) {
        		// The view stays hidden for the first double page in portrait and is shown in
        		// every other case.
        		page.pageImage.setVisibility(View.VISIBLE);
        	}

            // Posted so that pageImage has been laid out with the new bitmap and its width and
            // height are the real ones.
            page.pageImage.post(new Runnable() {
                @Override
                public void run() {
                    // Set the layout params of your view
                    try {
                        // The hotspot view gets exactly the image view's current size and is
                        // centered both ways.
                        RelativeLayout.LayoutParams hsParams = new RelativeLayout.LayoutParams(page.pageImage.getWidth(), page.pageImage.getHeight());
                        hsParams.addRule(RelativeLayout.CENTER_VERTICAL);
                        hsParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        hsParams.rightMargin=4000;

                        page.hotspotView.setLayoutParams(hsParams);

                        // Si cargó después de fit prepara hotspots fit y escala
                        if (page.loaded) {
                            page.loaded=false;
                            page.showHotspotFit(page.appManager.getFitOffset());
                        }
                        // Animates the hotspots to an X scale of 1 and a Y scale equal to the
                        // shared scale over 100 ms. Passing a null listener means no earlier
                        // listener on this animator fires.
                        page.hotspotView.animate().scaleX(1F).scaleY(page.appManager.scale).setDuration(100).setListener(null);
                    }catch (Exception e){
                        // Any exception in this runnable is logged with a fixed message and
                        // otherwise ignored.
                        Log.d("*ERROR*","Navegacion entre paginas demasiado rapida");
                    }
                }
            });

            // Each touch stores the touched view as rootView before the event goes to the gesture
            // detector.
            page.pageImage.setOnTouchListener(new OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {

                    // Guarda el rootView
                    page.rootView=v;

                    // Pasar eventos al gestureDetector
                    return page.gestureDetector.onTouchEvent(event);
                }
            });

        }

    }

}
