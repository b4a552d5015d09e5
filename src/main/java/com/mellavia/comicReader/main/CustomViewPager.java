/*
 * ViewPager whose swiping can be switched off, whose scroller is replaced by reflection when it is
 * built, and which wraps to the first page after a forward swipe on the last page. Both touch
 * handlers read pagingEnabled on every event, so setPagingEnabled takes effect from the next
 * touch.
 */
package com.mellavia.comicReader.main;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.lang.reflect.Field;

public class CustomViewPager extends ViewPager {
 
	Class<?> pagerClass;
	Field scrollerField;

	float downX;
	private int lastItem = 0;

	float swipeStartX = 0;

    private boolean pagingEnabled = true;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        injectScroller();
    }

    /**
     * Sets ViewPager's private scroller field to a PagerScroller; if the field cannot be found or
     * set, the error is printed and the default scroller stays.
     */
    public void injectScroller() {
        // init scroller
        try {
 
			pagerClass = ViewPager.class;
			scrollerField = pagerClass.getDeclaredField("mScroller"); //mScroller is the name
															// of the
															// scroller field in ViewPager.
			scrollerField.setAccessible(true);
			scrollerField.set(this, new PagerScroller(this, getContext()));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
        
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = true;
        if (this.pagingEnabled) {

        	// swiping forward on the last page jumps back to the first one
        	if (this.getCurrentItem() == this.getAdapter().getCount() - 1) {

					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						downX = event.getX();
						
						break;
					case MotionEvent.ACTION_MOVE:
						// swipeStartX holds the x of the gesture's first move, 0 meaning none seen
						// yet, and is reset on every up.
						if (swipeStartX == 0)
							swipeStartX = event.getX();
						break;
					case MotionEvent.ACTION_UP:

						if (swipeStartX > event.getX()) {
							// The jump is posted 100 ms later, so it runs after super.onTouchEvent
							// below has handled this up event.
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								public void run() {
									CustomViewPager.this.setCurrentItem(0);

								}
							}, 100);

						} 
						swipeStartX = 0;
						break;
					}
				}
        	
        	handled = super.onTouchEvent(event);
        } else {
            // Returning false here and from onInterceptTouchEvent leaves touches to the child
            // views and keeps the pager still.
            handled = false;
        }

        return handled;

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (this.pagingEnabled) {

            return super.onInterceptTouchEvent(event);
        } else {
            return false;
        }
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }

	public int getLastItem() {
		return lastItem;
	}

	public void setLastItem(int lastItem) {
		this.lastItem = lastItem;
	}
}
