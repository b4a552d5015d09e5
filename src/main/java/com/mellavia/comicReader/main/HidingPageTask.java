package com.mellavia.comicReader.main;

import android.os.AsyncTask;
import android.view.View;

/**
 * Hides the plain page image, waits until the zoom view holds a drawable, then zooms in on the
 * landscape panel at the given index.
 */
class HidingPageTask extends AsyncTask {

	final Page page;

    HidingPageTask(Page page) {
    	this.page = page;
    }

    protected Integer waitForDrawable(Integer... params) {

        // Busy-waits on a background thread with no timeout until the drawable appears.
        while (this.page.zoomImage.getDrawable()==null) {
    	}
        return params[0];
        
    }

    protected void onPreExecute() {
    	
        // Runs on the UI thread before the wait starts.
        page.pageImage.setVisibility(View.INVISIBLE);        
        
    }
    
    @Override
    protected Object doInBackground(Object[] params) {
        return waitForDrawable((Integer) params[0]);
    }

    @Override
    protected void onPostExecute(Object params) {
        displayPage((Integer) params);
    }

    protected void displayPage(Integer index) {
    	
        try
        {
        	page.zoomInLandscape(index);
        } 
        catch (Exception e1) 
        {	
        	e1.printStackTrace();
        }
        
    }
    
    @Override
    protected void onCancelled() {
    	
    }
    
}
