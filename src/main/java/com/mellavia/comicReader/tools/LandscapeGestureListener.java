package com.mellavia.comicReader.tools;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.mellavia.comicReader.main.Page;
import com.mellavia.comicReader.main.Reader;
import com.milero.mebooks.AppManager;

/**
 * Gestures on a landscape page, which shows whole and turns by the pager's own swipe: a tap shows
 * or hides the page index, a double tap zooms into the touched panel and out again, and while
 * zoomed a fling steps to the next or previous panel, and out past either end.
 */
public class LandscapeGestureListener extends GestureDetector.SimpleOnGestureListener{
	AppManager appManager;
	Page page;
    Context context;
    public LandscapeGestureListener(Page inPage) {
    	context = inPage.getActivity();
    	page=inPage;
    	appManager = (AppManager) context.getApplicationContext();
    }

    @Override
       public boolean onDown(MotionEvent e) {
           return true;
       }
    @Override
       public boolean onSingleTapConfirmed(MotionEvent e) {
    	// Only with hotspots hidden and no panel zoomed; a confirmed single tap never comes as
    	// part of a double tap.
    	if(!appManager.isBookOpen() && !appManager.isPendingUpdate()) {
    		if(((Reader)context).indexVisible)
    			((Reader)context).hideIndex();
    		else
    			((Reader)context).showIndex();
    	}
           return true;
       }
    @Override
       public boolean onDoubleTap(MotionEvent e) {
    	if(!appManager.isBookOpen()) {
	       	// Not pending zooms into a panel; pending means a panel is zoomed, so a double tap
	       	// zooms out.
	       	if(!appManager.isPendingUpdate()){
	       		// rootView is the touched panel, or the page image when no panel was touched
	       		if(page.rootView!=page.pageImage)
	        	PageLayoutHelper.zoomToPanelLandscape(page);
	        }else{
	        	 PageLayoutHelper.zoomOutLandscape(page);
	        }
    	}
           return true;
       }

   @Override
   public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
	   // Flings of 20 px/s or less sideways are ignored; the direction comes from the two touch
	   // points, not the velocity sign.
	   if(!appManager.isBookOpen() && appManager.isPendingUpdate() && Math.abs(velocityX) >20){
		   // A drag to the left goes to the next panel, to the right to the previous one
		   int z = appManager.getSelectedPanel() + (e1.getX()>e2.getX() ? 1 : -1);
		   // One past either end, -1 or the panel count, zooms out instead.
		   if(z>=0 && z<page.panelViews.size())
			   page.zoomInLandscape(z);
		   else
			   PageLayoutHelper.zoomOutLandscape(page);
	   }
           return true;
       }

}
