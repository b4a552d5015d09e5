package com.mellavia.comicReader.main;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

/**
 * Scroller that CustomViewPager puts in place of ViewPager's own, so a page turn, swiped or
 * started by nextPage/previousPage/firstPage, takes a fixed and slower time.
 */
public class PagerScroller extends Scroller {

	// Duration of every page scroll, in ms (ViewPager's own take at most 600)
	private int duration = 800;

	public PagerScroller(ViewPager pager, Context context) {
		super(context, new DecelerateInterpolator());
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy) {
		// The call with no duration takes 800 ms too.
		super.startScroll(startX, startY, dx, dy, duration);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		// The duration ViewPager asks for is dropped, so swipes and animated setCurrentItem calls
		// take the same 800 ms.
		super.startScroll(startX, startY, dx, dy, this.duration);
	}
}
