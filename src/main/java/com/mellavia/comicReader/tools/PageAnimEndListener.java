/*
 * Restores the unzoomed page when a zoom-out animation ends; both zoomOut methods attach it to the
 * zoom image. Overlays reappear only when no update is pending, and in landscape the zoom image is
 * also swapped back for the page image and paging is re-enabled. isZooming is cleared in every
 * case.
 */
package com.mellavia.comicReader.tools;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.res.Configuration;
import android.view.View;

import com.mellavia.comicReader.main.Page;
import com.mellavia.comicReader.main.Reader;
import com.milero.mebooks.AppManager;

public class PageAnimEndListener extends AnimatorListenerAdapter {
	Page page;
	AppManager app;
	
	public PageAnimEndListener(Page page) {
		this.page = page;
		app = (AppManager)this.page.getActivity().getApplicationContext();
	}
	
	@Override
	public void onAnimationEnd(Animator animation) {
		if(page.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {		
			// Skipped while an update is pending (the zoom-in methods set it), so a zoom begun
			// meanwhile keeps these views hidden.
			if(!app.isPendingUpdate()) {
				page.zoomImage.setVisibility(View.INVISIBLE);
				page.pageImage.setVisibility(View.VISIBLE);
				for(int i=0; i<page.panelViews.size(); i++)
					page.panelViews.get(i).setVisibility(View.VISIBLE);
				((Reader) page.getActivity()).enablePaging();
			}
		}
		else {
			if(!app.isPendingUpdate())
				for(int i=0; i<page.panelViews.size(); i++)
					page.panelViews.get(i).setVisibility(View.VISIBLE);
		}
		app.isZooming = false;
	}
}
