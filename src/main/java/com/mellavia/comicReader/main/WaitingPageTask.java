package com.mellavia.comicReader.main;

import android.os.AsyncTask;

/**
 * Waits until the zoom view holds a drawable, then zooms onto the portrait panel at the given index.
 */
class WaitingPageTask extends AsyncTask {

	final Page page;

    WaitingPageTask(Page page) {
    	this.page = page;
    }

    protected Integer waitForDrawable(Integer... params) {

        // Busy-waits on a background thread with no timeout.
        while (this.page.zoomImage.getDrawable()==null) {
    	}
        return params[0];
        
    }

    protected void onPreExecute() {

    }
    
    @Override
    protected Object doInBackground(Object[] params) {
        return waitForDrawable((Integer) params[0]);
    }

    @Override
    protected void onPostExecute(Object params) {
        refreshPage((Integer) params);
    }

    protected void refreshPage(Integer index) {
    	
        try
        {
        	// Any exception from the zoom is printed and otherwise ignored.
        	page.zoomInPortrait(index);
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
