/*
 * Touch handler for each panel overlay: it records the touched view as page.rootView and, while no
 * book is open, tracks finger count and the distance between two fingers. Once that distance has
 * grown by more than 90 px over its first two-finger reading, it sets isZooming and starts the
 * zoom into the panel for the current orientation, once per gesture. Every event is then passed to
 * the page's gesture detector, whose result is returned.
 */
package com.mellavia.comicReader.tools;

import android.content.res.Configuration;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

import com.mellavia.comicReader.main.Page;
import com.milero.mebooks.AppManager;

final class PageTouchListener implements View.OnTouchListener  {
	final int modeIdle = 0;
	final int modeOneFinger = 1;
	final int modeTwoFinger = 2;
	int touchMode;
	
	float startSpan = 0f;
	float pointerSpan;
	
	/**
	 * Cleared after a zoom fires; ACTION_DOWN, ACTION_UP and ACTION_POINTER_UP re-arm it and reset
	 * startSpan.
	 */
	boolean gestureArmed = true;
	
	final Page page;
	
	PageTouchListener(Page page) {
		this.page = page;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		page.rootView = v;
		AppManager app = (AppManager)page.getActivity().getApplicationContext();
		
		if(!app.isBookOpen()) {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				startSpan = 0f;
				gestureArmed = true;
				touchMode = modeOneFinger;
	            break;
	 
	        case MotionEvent.ACTION_UP:
	            startSpan = 0f;
	            gestureArmed = true;
	            touchMode = modeIdle;
	            break;
	        case MotionEvent.ACTION_POINTER_UP:
	            startSpan = 0f;
	            gestureArmed = true;
	            touchMode = modeOneFinger;
	            break;
	            
	        case MotionEvent.ACTION_POINTER_DOWN:
	            touchMode = modeTwoFinger;
	            break;
	 
	        case MotionEvent.ACTION_MOVE:
	            switch(touchMode) {
	            case modeTwoFinger:
	            	float x1 = event.getX(0) - event.getX(1);
		            float y1 = event.getY(0) - event.getY(1);
		            pointerSpan = FloatMath.sqrt(x1 * x1 + y1 * y1);
		            
		            // A startSpan of 0 means no baseline yet, so the first two-finger move sets
		            // it: from 200, a span of 291 triggers and 290 does not.
		            if(startSpan == 0f) {
		            	startSpan = pointerSpan;
		            }
		            
		            // spreading two fingers by more than 90px zooms into the touched panel
		            if(pointerSpan - startSpan > 90 && gestureArmed) {
		            	gestureArmed = false;
		            	
		            	if(page.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {		            		
		            		app.isZooming = true;
		            		PageLayoutHelper.zoomToPanelLandscape(page);
		            	}
		            	else {
		            		app.isZooming = true;
		            		PageLayoutHelper.zoomToPanelPortrait(page);
		            	}
		            }
	            	
	            	break;
	            }
	            break;
			}
		}
		
		return page.gestureDetector.onTouchEvent(event);
	}	
}
