/*
 * Turns touch gestures on a comic page into page and panel navigation: double taps zoom into a
 * panel or back out, and flings slide between the two halves of a page, turn pages through the
 * Reader activity, or step the zoom from panel to panel. Which behaviour a fling gets depends on
 * shared AppManager state: the pending-update flag picks panel mode over page mode, isZooming
 * blocks flings while a panel zoom runs, and isPaused lets one page turn through at a time. Zoom
 * and turn animations hand control to PanResetListener and RestoreLayoutListener, which clear or
 * set those flags when the animation ends.
 */
package com.mellavia.comicReader.tools;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.mellavia.comicReader.main.Page;
import com.mellavia.comicReader.main.Reader;
import com.milero.mebooks.AppManager;

public class PageGestureListener extends GestureDetector.SimpleOnGestureListener{
	/**
	 * Application object cast in the constructor; the two animation listeners reach its flags
	 * through this field.
	 */
	AppManager appManager;
	/**
	 * Page whose views are moved; its forward flag records which half of the image is in view:
	 * true after zoomImage slides to x = width/2, false after x = -width/2.
	 */
	Page page;
    Context context;
    /**
     * One interpolator shared by the decelerating animations started here.
     */
    DecelerateInterpolator interpolator = new DecelerateInterpolator();
    /**
     * context is later cast to Reader, so the page must already be attached to a Reader activity
     * when this is built.
     */
    public PageGestureListener(Page inPage) {
    	context = inPage.getActivity();
    	page=inPage;
    	appManager = (AppManager) context.getApplicationContext();        
    }
    
    /**
     * Returning true claims the touch, so when the caller returns the detector's result, the later
     * events that fling and double tap need keep arriving.
     */
    @Override
       public boolean onDown(MotionEvent e) {
           return true;
       }    
    @Override
       public boolean onDoubleTap(MotionEvent e) {
    	// Nothing happens while a book is open. Without a pending update it zooms into a panel
    	// unless the root view already is zoomImage; with one it zooms back out.
    	if(!appManager.isBookOpen()) {
	       	if(!appManager.isPendingUpdate()){
	       		if(page.rootView!=page.zoomImage)
	        	PageLayoutHelper.zoomToPanelPortrait(page);
	        }else{
	        	 PageLayoutHelper.zoomOutPortrait(page);
	        }
    	} 
           return true;
       }
    
   @Override
   public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
	   // Flings are ignored while a book is open or while a panel zoom is still animating; isZooming
	   // is set before each zoom and cleared by PanResetListener, so a second fling cannot start a
	   // zoom over a running one.
	   if(!appManager.isBookOpen() && ! appManager.isZooming){
		// Without a pending update the whole page is shown and a fling needs over 100 px of
		// horizontal travel; with one the view is zoomed on a panel and 30 px is enough. Both need
		// |velocityX| above 20.
		if(!appManager.isPendingUpdate()){
			if( (e1.getX()-e2.getX()>100) && Math.abs(velocityX) >20 ){
					// On the first half a left swipe only slides the image left by half its width,
					// e.g. width 1200 goes to x = -600; from the second half the next left swipe
					// turns the page, wrapping from the last page to the first.
					if(page.forward){	        
							page.zoomImage.animate()
				        	.x(-page.zoomImage.getWidth()/2)
				        	.setInterpolator(interpolator)
				        	.setDuration(500)
				        	.setListener(null);
							// Panels shift with the image: with width 1200 and zoomWidth 400 the
							// translation is -1200 + 800 + 200 = -200.
							for(int j=0;j<page.panelViews.size();j++)
					        	page.panelViews.get(j).animate()
					        	.translationX(-page.zoomImage.getWidth()+page.zoomWidth*2+page.zoomWidth/2)
					        	.setListener(null);        
					        page.forward=false;
					        page.hotspotView.animate()
		    				.x(-page.zoomImage.getWidth())
		    				.setInterpolator(interpolator)
		    				.setDuration(500)
		    				.setListener(null);
					        
	    					
			   		}else
			   		if( ((Reader)context).getCurrentPage() < ((Reader)context).getPageCount()-1)
				   		((Reader)context).nextPage();
					   	else
					    ((Reader)context).firstPage();
			}else if( (e2.getX()-e1.getX() >100) && Math.abs(velocityX) >20 ){
					// On the first half a right swipe goes back a page; on the second half it
					// slides back to x = width/2 and disables paging in the Reader.
					if(page.forward){
				   		((Reader)context).previousPage();
					}else{
				   		page.zoomImage.animate()
			        	.x(page.zoomImage.getWidth()/2)
			        	.setInterpolator(interpolator)
			        	.setDuration(500)
			        	.setListener(null);
				        // With zoomWidth 400 each panel returns to a translation of 1000, the
				        // value used whenever forward is true.
				        for(int j=0;j<page.panelViews.size();j++)
				        	page.panelViews.get(j).animate()
				        	.translationX(page.zoomWidth*2+page.zoomWidth/2)
				        	.setListener(null);
		    			page.hotspotView.animate()
		    			.x(0)
		    			.setInterpolator(interpolator)
	    				.setDuration(500)
	    				.setListener(null);
		    			page.forward=true;
		    			((Reader)context).disablePaging();
					}
				}
		}else if ((e1.getX()-e2.getX()>30) && Math.abs(velocityX) >20){
					// Step to the next panel only while one is left; selectedPanel must stay a valid
					// index into panelViews.
					if(appManager.getSelectedPanel()< page.panelViews.size()-1){
					try{
						// selectedPanel is advanced first so z names the panel to zoom onto.
						appManager.setSelectedPanel(appManager.getSelectedPanel()+1);
						int z=appManager.getSelectedPanel();
						appManager.isZooming=true;
						
						// zoom onto the newly selected panel
						float x,y,zoomRatioX,zoomRatioY,scale,translateX,translateY;
						// Centre of the target panel; the translation below moves it toward
						// zoomCenterX and zoomCenterY.
						x=page.panelViews.get(z).getX()+page.panelViews.get(z).getWidth()/2;
						y=page.panelViews.get(z).getY()+page.panelViews.get(z).getHeight()/2;
						scale  = page.appManager.scale;
						// The smaller of the two fit ratios is doubled. Example: screenHeight
						// 1000, scale 1, panel height 250 gives 4; screenWidth 600, panel width
						// 300 gives 2; so zoomRatioX becomes 4.
						zoomRatioX = (float)(page.screenHeight*scale)/page.panelViews.get(z).getHeight();
						zoomRatioY = (float)(page.screenWidth)/page.panelViews.get(z).getWidth();
						if(zoomRatioX > zoomRatioY)
							zoomRatioX=zoomRatioY*2;
						else
							zoomRatioX=zoomRatioX*2;
						translateX=page.forward?page.zoomWidth /2:-page.zoomWidth /2;
						// Continuing the example with forward true, zoomWidth 600, zoomCenterX 300
						// and panel centre x 200: (300*4 + 100*4)/2 = 800.
						translateX=(translateX*zoomRatioX+ (page.zoomCenterX-x)*zoomRatioX )/2;
						translateY=(page.zoomCenterY-y)*zoomRatioX/2;
			    		// Only this animation has PanResetListener, so it alone ends the lock set
			    		// by isZooming.
			    		page.zoomImage.animate()
				    	.x(page.zoomCenterX-page.zoomWidth/2+translateX)
				    	.y(page.zoomCenterY-page.zoomHeight/2+translateY)	
				    	.scaleX(zoomRatioX)
				    	.scaleY(page.appManager.scale*zoomRatioX)
				    	.setInterpolator(interpolator)
				    	.setDuration(500)
				    	.setListener(new PanResetListener(PageGestureListener.this));
			    		// The hotspot overlay gets the same position and scale so its touch areas
			    		// stay over the zoomed image.
			    		page.hotspotViewPortraitZoom.animate()
				    	.x(page.zoomCenterX-page.zoomWidth/2+translateX)
				    	.y(page.zoomCenterY-page.zoomHeight/2+translateY)	
				    	.scaleX(zoomRatioX)
				    	.scaleY(page.appManager.scale*zoomRatioX)
				    	.setListener(null);
			    		
			    		// Masks frame the panel around the zoom centre: a 300 px panel at ratio 4
			    		// puts the left mask's right edge and the right mask's left edge 150*4/2 =
			    		// 300 px from zoomCenterX.
			    		page.maskLeft.animate()
				    	.x(page.zoomCenterX-page.maskLeft.getWidth()-page.panelViews.get(z).getWidth()/2*zoomRatioX/2)
				    	.setInterpolator(interpolator)
				    	.setDuration(500)
				    	.setListener(null);
			    		page.maskRight.animate()
			    		.x(page.zoomCenterX+page.panelViews.get(z).getWidth()/2*zoomRatioX/2)
			    		.setInterpolator(interpolator)
			    		.setDuration(500)
			    		.setListener(null);
			    		page.maskUp.animate()
			    		.y(page.zoomCenterY-page.maskUp.getHeight()-page.panelViews.get(z).getHeight()/2*zoomRatioX/2)
			    		.setInterpolator(interpolator)
		    			.setDuration(500)
		    			.setListener(null);
			    		page.maskDown.animate()
			    		.y(page.zoomCenterY+page.panelViews.get(z).getHeight()/2*zoomRatioX/2)
		    			.setInterpolator(interpolator)
		    			.setDuration(500)
		    			.setListener(null);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				else if (((Reader)context).getCurrentPage()<((Reader)context).getPageCount()-1){
					try{
						// isPaused is cleared at once, so repeated flings cannot turn again until
						// RestoreLayoutListener sets it back.
						if(appManager.isPaused && appManager.isSoundOn){
						   	appManager.isPaused=false;
						   	// panelSides decides which half the first panel of the next page is
						   	// on, so forward and the overlays are set to match before the page
						   	// turns.
						   	if(page.panelSides.get(appManager.getSelectedPanel())==0){
						   		if(!page.forward){
						   			page.forward=true;
									for(int j=0;j<page.panelViews.size();j++)
										page.panelViews.get(j).animate().translationX(page.zoomWidth*2+page.zoomWidth/2);
								
								}
						   	}else{
						   		// Moving to the second half, each panel's x is first bumped by 2.5
						   		// zoomWidth and its translation then animated to 1.5 zoomWidth
						   		// (zoomWidth 400: +1000, then 600).
						   		if(page.forward){
						   			page.forward=false;
									for(int j=0;j<page.panelViews.size();j++){
										page.panelViews.get(j).setX(page.panelViews.get(j).getX()+page.zoomWidth*2+page.zoomWidth/2);
										page.panelViews.get(j).animate().translationX(page.zoomWidth+page.zoomWidth/2).setListener(null);
									}
									
								}
						   	}
						   	// Animating x to its current value moves nothing; it only delays
						   	// RestoreLayoutListener by 500 ms, after the page turn below.
						   	page.zoomImage.animate().x(page.zoomImage.getX()).setDuration(500).setListener(new RestoreLayoutListener(PageGestureListener.this));
							appManager.setPendingUpdate(true);
							// Panels hidden during panel zoom are shown again for the new page.
							for(int j=0;j<page.panelViews.size();j++)
								page.panelViews.get(j).setVisibility(View.VISIBLE);
							
							appManager.setStoreOpen(true);
							((Reader)context).nextPage();
						   	
						}
					
					}catch(Exception e){
						e.printStackTrace();
					}
				}else{
					 // Reached only on the last page with no panel left: the fling zooms out
					 // instead of turning.
					 PageLayoutHelper.zoomOutPortrait(page);
				}
		}else if ((e2.getX()-e1.getX() >30) && Math.abs(velocityX) >20){
						
						// Mirror of the forward step; the check keeps selectedPanel from going
						// below 0.
						if(appManager.getSelectedPanel()>0){
						try{
							appManager.setSelectedPanel(appManager.getSelectedPanel()-1);
							int z=appManager.getSelectedPanel();
							appManager.isZooming=true;
							
							// zoom onto the newly selected panel
							float x,y,zoomRatioX,zoomRatioY,scale,translateX,translateY;
							x=page.panelViews.get(z).getX()+page.panelViews.get(z).getWidth()/2;
							y=page.panelViews.get(z).getY()+page.panelViews.get(z).getHeight()/2;
							scale  = page.appManager.scale;
							zoomRatioX = (float)(page.screenHeight*scale)/page.panelViews.get(z).getHeight();
							zoomRatioY = (float)(page.screenWidth)/page.panelViews.get(z).getWidth();
							if(zoomRatioX > zoomRatioY)
								zoomRatioX=zoomRatioY*2;
							else
								zoomRatioX=zoomRatioX*2;
							translateX=page.forward?page.zoomWidth /2:-page.zoomWidth /2;
							translateX=(translateX*zoomRatioX+ (page.zoomCenterX-x)*zoomRatioX )/2;
							translateY=(page.zoomCenterY-y)*zoomRatioX/2;
				    		page.zoomImage.animate()
					    	.x(page.zoomCenterX-page.zoomWidth/2+translateX)
					    	.y(page.zoomCenterY-page.zoomHeight/2+translateY)	
					    	.scaleX(zoomRatioX)
					    	.scaleY(page.appManager.scale*zoomRatioX)
					    	.setInterpolator(interpolator)
					    	.setDuration(500)
					    	.setListener(new PanResetListener(PageGestureListener.this));
				    		page.hotspotViewPortraitZoom.animate()
					    	.x(page.zoomCenterX-page.zoomWidth/2+translateX)
					    	.y(page.zoomCenterY-page.zoomHeight/2+translateY)	
					    	.scaleX(zoomRatioX)
					    	.scaleY(page.appManager.scale*zoomRatioX)
					    	.setListener(null);
				    		
				    		page.maskLeft.animate()
					    	.x(page.zoomCenterX-page.maskLeft.getWidth()-page.panelViews.get(z).getWidth()/2*zoomRatioX/2)
					    	.setInterpolator(interpolator)
					    	.setDuration(500)
					    	.setListener(null);
				    		page.maskRight.animate()
				    		.x(page.zoomCenterX+page.panelViews.get(z).getWidth()/2*zoomRatioX/2)
				    		.setInterpolator(interpolator)
				    		.setDuration(500)
				    		.setListener(null);
				    		page.maskUp.animate()
				    		.y(page.zoomCenterY-page.maskUp.getHeight()-page.panelViews.get(z).getHeight()/2*zoomRatioX/2)
				    		.setInterpolator(interpolator)
			    			.setDuration(500)
			    			.setListener(null);
				    		page.maskDown.animate()
				    		.y(page.zoomCenterY+page.panelViews.get(z).getHeight()/2*zoomRatioX/2)
			    			.setInterpolator(interpolator)
			    			.setDuration(500)
			    			.setListener(null);
							}catch(Exception e){
								e.printStackTrace();
							}
						}
						else if (((Reader)context).getCurrentPage()>0){
							// Going back is gated by isPaused and isLoggedIn rather than the sound
							// flag used for the forward turn.
							if(appManager.isPaused && appManager.isLoggedIn){
							   	
							   	appManager.isPaused=false;
							   	if(page.panelSides.get(appManager.getSelectedPanel())==0){
							   		if(!page.forward){
							   			page.forward=true;
										for(int j=0;j<page.panelViews.size();j++)
											page.panelViews.get(j).animate().translationX(page.zoomWidth*2+page.zoomWidth/2);
										// Unlike the forward turn, the hotspot is also moved: to x
										// = 0 here, or to Xo*2 = -zoomWidth below (e.g. -400 for
										// zoomWidth 400).
										page.hotspotView.animate().x(0).start();
										
									}
							   	}else{
							   		final int Xo = -page.zoomWidth/2;
							   		if(page.forward){
							   			page.forward=false;
										for(int j=0;j<page.panelViews.size();j++){
											page.panelViews.get(j).setX(page.panelViews.get(j).getX()+page.zoomWidth*2+page.zoomWidth/2);
											page.panelViews.get(j).animate().translationX(page.zoomWidth+page.zoomWidth/2).setListener(null);
										}
										page.hotspotView.animate().x(Xo*2).start();
										
									}
							   	}
							   	page.zoomImage.animate().x(page.zoomImage.getX()).setDuration(500).setListener(new RestoreLayoutListener(PageGestureListener.this));
								appManager.setPendingUpdate(true);
								for(int i=0;i<page.panelViews.size();i++)
									page.panelViews.get(i).setVisibility(View.VISIBLE);
							
								appManager.setStoreOpen(true);
								((Reader)context).previousPage();
							   	
							}
						}else{
							 // Reached only on the first page with the first panel selected: the
							 // fling zooms out.
							 PageLayoutHelper.zoomOutPortrait(page);
						}
		}
	   }
           // Every fling is reported consumed, including ignored ones.
           return true;
       }

}
