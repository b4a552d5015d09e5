/*
 * Static helpers that lay out and animate a comic page's panel zoom, all working on fields of the
 * given Page and flags on the application object. addPanelOverlays builds one translucent touch
 * overlay per panel, sized from the view size that storeViewSize records. A two-finger spread on
 * an overlay leads to zoomToPanelPortrait or zoomToPanelLandscape, which pick the touched panel,
 * set the pending-update and paused flags, and animate the zoom image, hotspot and four masks for
 * 500 ms. The zoomOut methods clear the pending flag and animate back, ending in
 * PageAnimEndListener, while restoreZoom posts PageUpdateTask to zoom back onto the selected
 * panel.
 */
package com.mellavia.comicReader.tools;

import android.content.res.Configuration;
import android.graphics.Color;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mellavia.comicReader.main.Page;
import com.mellavia.comicReader.main.Reader;
import com.milero.happystudio.R;
import com.milero.mebooks.AppManager;

import java.util.ArrayList;

public class PageLayoutHelper {
	/**
	 * Must run after storeViewSize, since every size and margin is a panel coordinate multiplied
	 * by zoomWidth or zoomHeight. Views are appended to panelViews without clearing it; panelSides
	 * is recreated and filled only in portrait.
	 */
	public static void addPanelOverlays(Page page) {
		if(page.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			page.panelSides = new ArrayList<Integer>();
		
		for(int i=0;i<page.panels.size();i++) {
			RelativeLayout panel = new RelativeLayout(page.getActivity());
			panel.setBackgroundColor(Color.TRANSPARENT);
			
			panel.setAlpha(0.3f);
			if(page.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				// Landscape maps panel geometry directly onto the page image: a panel with left
				// 0.25 and width 0.5 on a 400-px-wide image gets a 100-px margin and a 200-px
				// width; intValue() truncates toward zero.
				int panelWidth = Double.valueOf(page.panels.get(i).getWidth()*page.zoomWidth).intValue();
				int panelHeight = Double.valueOf(page.panels.get(i).getHeight()*page.zoomHeight).intValue();
				
				RelativeLayout.LayoutParams lpPan = new RelativeLayout.LayoutParams(panelWidth,panelHeight);
				// ALIGN_LEFT and ALIGN_TOP against imagePage make the margins offsets from the
				// image's own corner rather than from the layout's.
				lpPan.addRule(RelativeLayout.ALIGN_LEFT, R.id.imagePage);
				
				lpPan.leftMargin = Double.valueOf(page.panels.get(i).getLeft()*page.zoomWidth).intValue();
				
				lpPan.addRule(RelativeLayout.ALIGN_TOP, R.id.imagePage);
				lpPan.topMargin = Double.valueOf(page.panels.get(i).getTop()*page.zoomHeight).intValue();

				page.allLayout.addView(panel,lpPan);
				
			}
			else {
				// Portrait doubles every value, matching the scale of 2 that zoomOutPortrait gives
				// the zoom image in this orientation.
				int panelWidth = Double.valueOf(page.panels.get(i).getWidth()*page.zoomWidth*2).intValue();
				int panelHeight = Double.valueOf(page.panels.get(i).getHeight()*page.zoomHeight*2).intValue();
				
				RelativeLayout.LayoutParams lpPan = new RelativeLayout.LayoutParams(panelWidth,panelHeight);
				lpPan.addRule(RelativeLayout.ALIGN_LEFT, R.id.imagePage);
				
				int marginLeft = Double.valueOf(page.panels.get(i).getLeft()*page.zoomWidth*2).intValue();
				// The left margin is then moved left by 2.5 zoomWidth, or 3 zoomWidth on Lollipop
				// and later: with zoomWidth 400 and a doubled left of 200, it becomes -800 or
				// -1000.
				if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.LOLLIPOP)
					lpPan.leftMargin = marginLeft-page.zoomWidth/2-page.zoomWidth*2-page.zoomWidth/2;
				else
					lpPan.leftMargin = marginLeft-page.zoomWidth/2-page.zoomWidth*2;
				
				lpPan.addRule(RelativeLayout.ALIGN_TOP, R.id.imagePage);
				// Top margin is the doubled top minus one full zoomHeight, e.g. top 0.5 with
				// zoomHeight 600 gives 600 - 600 = 0.
				lpPan.topMargin = (int)(Double.valueOf(page.panels.get(i).getTop() * page.zoomHeight*2).intValue() - page.zoomHeight);

				page.allLayout.addView(panel,lpPan);

				// 0 when the panel's center lies in the left half of the spread, 1 otherwise
				if((page.panels.get(i).getLeft() * page.zoomWidth*2) + panelWidth/2 < (page.zoomWidth*2)/2)
					page.panelSides.add(0);
				else
					page.panelSides.add(1);
			}
			
			// Each overlay gets its own PageTouchListener, which stores the touched overlay as
			// page.rootView for the zoom-in methods to match against.
			panel.setOnTouchListener(new PageTouchListener(page));
			// Views are added in the same order as page.panels, so an index selects the same panel
			// in panels, panelViews and panelSides.
			page.panelViews.add(panel);
		}
		// Keeps the hotspot view above the overlays just added.
		page.hotspotView.bringToFront();
	}
	
	/**
	 * Call after layout, since getWidth and getHeight return 0 before the image view has been
	 * measured.
	 */
	public static void storeViewSize(Page page, ImageView parent) {
		AppManager app = (AppManager)page.getActivity().getApplicationContext();
		
		page.zoomWidth = parent.getWidth();
		page.zoomHeight = parent.getHeight();
		// The app keeps the page size for the pages loaded after this one.
		app.setZoomWidth(page.zoomWidth);
		app.setZoomHeight(page.zoomHeight);
	}
	
	public static void positionZoomImage(Page page) {
		// Going forward, the zoom image starts half a page width to the right, showing the left
		// page; going back, it starts half its own width to the left, showing the right page.
		if(page.forward) {
			page.zoomImage.setX(page.zoomWidth/2);
		}
		else {
			page.zoomImage.setX(-page.zoomImage.getWidth()/2);
			// setListener(null) drops any listener left on this view's animator, which
			// ViewPropertyAnimator would otherwise fire again for this animation.
			page.hotspotView.animate().x(-page.zoomWidth).setListener(null);
		}
	}
	
	/**
	 * Both directions move every overlay right by 2.5 zoomWidth (1000 px for zoomWidth 400),
	 * cancelling the pre-Lollipop portrait margin shift; setX works through translationX, so going
	 * back the animation runs from that shifted start to a final translationX of 1.5 zoomWidth
	 * (600 px).
	 */
	public static void shiftPanels(Page page) {
		if(page.forward) {
			for(int i=0; i<page.panelViews.size(); i++) {
				page.panelViews.get(i).setX(page.panelViews.get(i).getX()+page.zoomWidth*2+page.zoomWidth/2);
			}
		}
		else {
			for(int i=0; i<page.panelViews.size(); i++) {
				page.panelViews.get(i).setX(page.panelViews.get(i).getX()+page.zoomWidth*2+page.zoomWidth/2);
				page.panelViews.get(i).animate().translationX(page.zoomWidth+page.zoomWidth/2);
			}
		}
	}
	
	/**
	 * Zooms back only when an update is pending, the app is enabled and the cover is showing;
	 * enabled is cleared first so a repeat call takes the else branch, and post runs the zoom on
	 * the UI thread after the current pass.
	 */
	public static void restoreZoom(Page page) {
		AppManager app = (AppManager)page.getActivity().getApplicationContext();
		
		if(app.isPendingUpdate() && app.isEnabled() && app.isShowingCover()) {
			app.setEnabled(false);
			app.setShowingCover(false);
 
			page.zoomImage.post(new PageUpdateTask(page,app));
			
		}
		else {
			app.setShowingCover(false);
			// In landscape the page image stays the visible view, so only portrait shows the zoom
			// image here.
			if(page.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT )
				page.zoomImage.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Needs page.rootView set to the touched overlay by PageTouchListener and storeViewSize to
	 * have run.
	 */
	public static void zoomToPanelPortrait(Page page) {
		AppManager app = (AppManager)page.getActivity().getApplicationContext();
		DecelerateInterpolator sDecelerator = new DecelerateInterpolator();
		
		app.isPaused = true;
		
		app.setPendingUpdate(true);
		page.maskLeft.setVisibility(View.VISIBLE);
		page.maskRight.setVisibility(View.VISIBLE);
		page.maskUp.setVisibility(View.VISIBLE);
		page.maskDown.setVisibility(View.VISIBLE);
		
		// The selected panel is the overlay whose truncated center equals rootView's, in practice
		// the touched overlay itself; if none matches, the earlier selection stays. Integer and
		// int compare by value because one side unboxes.
		int rootViewCenterX = Float.valueOf(page.rootView.getX()+page.rootView.getWidth()/2).intValue();
		int rootViewCenterY = Float.valueOf(page.rootView.getY()+page.rootView.getHeight()/2).intValue();
		
		for(int i=0; i<page.panelViews.size(); i++) {
			page.panelViews.get(i).setVisibility(View.INVISIBLE);
			Integer panelCenterX = Float.valueOf(page.panelViews.get(i).getX()+page.panelViews.get(i).getWidth()/2).intValue();
			Integer panelCenterY = Float.valueOf(page.panelViews.get(i).getY()+page.panelViews.get(i).getHeight()/2).intValue();
			if(panelCenterX == rootViewCenterX && panelCenterY == rootViewCenterY)
				app.setSelectedPanel(i);
		}
		page.zoomCenterX = Float.valueOf(page.screenWidth/2).intValue();
		page.zoomCenterY = Float.valueOf(page.screenHeight/2).intValue();
		
		int displace;
		
		// Going forward the image sits half a page to the right, so the target shifts right by
		// zoomWidth/2; going back, left.
		if(page.forward)
			displace = page.zoomWidth/2;
		else
			displace = -page.zoomWidth/2;
		
		// The smaller of the height fit (scale * screenHeight / panelHeight) and the width fit
		// (screenWidth / panelWidth) is doubled: screen 1080x1920, panel 300x400, scale 1 give 4.8
		// and 3.6, so 7.2.
		float destZoomScaleNotActual = (page.appManager.scale*page.screenHeight)/page.rootView.getHeight();
		
		float destZoomScale;
		float destZoomScaleW = (float)page.screenWidth/page.rootView.getWidth();
		
		if(destZoomScaleNotActual > destZoomScaleW)
			destZoomScale = destZoomScaleW*2;
		else
			destZoomScale = destZoomScaleNotActual*2;
		
		// Unlike landscape, the scaled offsets are halved before being added to the centered
		// position.
		float newMarginCompL = (((page.zoomCenterX - rootViewCenterX) * destZoomScale)
			+ (displace * destZoomScale)) / 2;
		float newMarginCompV = ((page.zoomCenterY - rootViewCenterY) * destZoomScale) / 2;
		
		// Only the zoom image carries ZoomResetListener, so isZooming clears once, when it
		// finishes; the other animators pass null to drop listeners left from earlier animations.
		page.zoomImage.animate().scaleX(destZoomScale).scaleY(page.appManager.scale*destZoomScale).x(page.zoomCenterX-page.zoomWidth/2+newMarginCompL).y(page.zoomCenterY-page.zoomHeight/2+newMarginCompV).setInterpolator(sDecelerator).setDuration(500).setListener(new ZoomResetListener(page));
		page.hotspotViewPortraitZoom.animate().scaleX(destZoomScale).scaleY(page.appManager.scale*destZoomScale).x((page.zoomCenterX-page.zoomWidth/2)+newMarginCompL).y((page.zoomCenterY-page.zoomHeight/2)+newMarginCompV).setInterpolator(sDecelerator).setDuration(500).setListener(null);

		// Each mask's inner edge sits rootWidth * destZoomScale / 4 from the center: with the
		// numbers above, 150 * 7.2 / 2 = 540, so around a center of 540 the left mask ends at 0
		// and the right starts at 1080.
		page.maskLeft.animate().x(page.zoomCenterX-page.maskLeft.getWidth()-(page.rootView.getWidth()/2*destZoomScale)/2).setInterpolator(sDecelerator).setDuration(500).setListener(null);
		page.maskRight.animate().x(page.zoomCenterX+(page.rootView.getWidth()/2*destZoomScale)/2).setInterpolator(sDecelerator).setDuration(500).setListener(null);
		page.maskUp.animate().y(page.zoomCenterY-page.maskUp.getHeight()-(page.rootView.getHeight()/2*destZoomScale)/2).setInterpolator(sDecelerator).setDuration(500).setListener(null);
		page.maskDown.animate().y(page.zoomCenterY+((page.rootView.getHeight()/2)*destZoomScale)/2).setInterpolator(sDecelerator).setDuration(500).setListener(null);
	}

	/**
	 * Returns to the full portrait spread; it reads panelSides at the selected panel, so a panel
	 * must have been selected first.
	 */
	public static void zoomOutPortrait(Page page) {
		AppManager app = (AppManager) page.getActivity().getApplicationContext();
		app.setPendingUpdate(false);

		DecelerateInterpolator sDecelerator = new DecelerateInterpolator();
		
		int displace;
		// A left-side panel needs the forward layout and a right-side one the backward layout;
		// overlays and hotspot move only when page.forward actually changes.
		if(page.panelSides.get(app.getSelectedPanel()) == 0) {
			displace = page.zoomWidth/2;
			if(!page.forward) {
				page.forward = true;
				for(int i=0; i<page.panelViews.size(); i++) {
					page.panelViews.get(i).animate().translationX(page.zoomWidth*2+page.zoomWidth/2);
				}
				page.hotspotView.animate().x(0).start();
			}	
		}
		else {
			displace = -page.zoomWidth/2;
			
			
			if(page.forward) {
				page.forward = false;
				for(int i=0; i<page.panelViews.size(); i++) {
					page.panelViews.get(i).setX(page.panelViews.get(i).getX()+page.zoomWidth*2+page.zoomWidth/2);
					page.panelViews.get(i).animate().translationX(page.zoomWidth+page.zoomWidth/2).setListener(null);
				}
				// displace*2 is -zoomWidth for an even width, the spot positionZoomImage gives the
				// hotspot going back.
				page.hotspotView.animate().x(displace*2).start();
			}
		}
		
		// Scale 2 is the resting portrait zoom; PageAnimEndListener on the zoom image brings the
		// overlays back and clears isZooming.
		page.zoomImage.animate().scaleX(2).scaleY(page.appManager.scale*2).x((page.zoomCenterX-page.zoomWidth/2)+displace).y(page.zoomCenterY-page.zoomHeight/2).setInterpolator(sDecelerator).setDuration(500).setListener(new PageAnimEndListener(page));
		// Masks move half a screen out from the center, so with the screen center as zoom center
		// their inner edges land on the screen edges and nothing is covered.
		page.maskLeft.animate().x(page.zoomCenterX-page.maskLeft.getWidth()-page.screenWidth/2).setInterpolator(sDecelerator).setDuration(500).setListener(null);
		page.maskRight.animate().x(page.zoomCenterX+page.screenWidth/2).setInterpolator(sDecelerator).setDuration(500).setListener(null);
		page.maskUp.animate().y(page.zoomCenterY-page.maskUp.getHeight()-page.screenHeight/2).setInterpolator(sDecelerator).setDuration(500).setListener(null);
		page.maskDown.animate().y(page.zoomCenterY+page.screenHeight/2).setInterpolator(sDecelerator).setDuration(500).setListener(null);
	}

	/**
	 * Unlike portrait, paging is disabled, the page image is swapped for the zoom image, and the
	 * zoom center is the page image's center rather than the screen's.
	 */
	public static void zoomToPanelLandscape(Page page) {
		AppManager app = (AppManager) page.getActivity().getApplicationContext();
		app.setPendingUpdate(true);
		app.isPaused = true;
		((Reader) page.getActivity()).disablePaging();

		DecelerateInterpolator sDecelerator = new DecelerateInterpolator();
		
		page.zoomImage.setVisibility(View.VISIBLE);
		page.pageImage.setVisibility(View.INVISIBLE);
		page.maskLeft.setVisibility(View.VISIBLE);
		page.maskRight.setVisibility(View.VISIBLE);
		page.maskUp.setVisibility(View.VISIBLE);
		page.maskDown.setVisibility(View.VISIBLE);
		
		page.zoomCenterX = Float.valueOf(page.pageImage.getX()+page.zoomWidth/2).intValue();
		page.zoomCenterY = Float.valueOf(page.pageImage.getY()+page.zoomHeight/2).intValue();
		
		int rootViewCenterX = Float.valueOf(page.rootView.getX() + page.rootView.getWidth()/2).intValue();
		int rootViewCenterY = Float.valueOf(page.rootView.getY() + page.rootView.getHeight()/2).intValue();

		for(int i=0; i<page.panelViews.size(); i++) {
			page.panelViews.get(i).setVisibility(View.INVISIBLE);
			Integer panelCenterX = Float.valueOf(page.panelViews.get(i).getX()+page.panelViews.get(i).getWidth()/2).intValue();
			Integer panelCenterY = Float.valueOf(page.panelViews.get(i).getY()+page.panelViews.get(i).getHeight()/2).intValue();
			if(panelCenterX == rootViewCenterX && panelCenterY == rootViewCenterY)
				app.setSelectedPanel(i);
		}
		
		// Same fit rule as portrait but not doubled: zoomHeight 800, panel 400x200, scale 1 and
		// screenWidth 1280 give 4 and 3.2, so 3.2.
		float destZoomScaleNotActual = (page.appManager.scale*page.zoomHeight)/page.rootView.getHeight();
		
		float destZoomScale = destZoomScaleNotActual;
		float destZoomScaleW = (float)page.screenWidth/page.rootView.getWidth();
		
		if(destZoomScaleNotActual > destZoomScaleW)
			destZoomScale = destZoomScaleW;
		
		float newMarginCompL = (page.zoomCenterX - rootViewCenterX) * destZoomScale;
		float newMarginCompV = (page.zoomCenterY - rootViewCenterY) * destZoomScale;
		
		page.zoomImage.animate().scaleX(destZoomScale).scaleY(page.appManager.scale*destZoomScale).x(page.zoomCenterX-page.zoomWidth/2+newMarginCompL).y(page.zoomCenterY-page.zoomHeight/2+newMarginCompV).setInterpolator(sDecelerator).setDuration(500).setListener(new ZoomResetListener(page));
		page.hotspotView.animate().scaleX(destZoomScale).scaleY(page.appManager.scale*destZoomScale).x((page.zoomCenterX-page.zoomWidth/2)+newMarginCompL).y((page.zoomCenterY-page.zoomHeight/2)+newMarginCompV).setInterpolator(sDecelerator).setDuration(500).setListener(null);
		// Inner mask edges sit rootWidth * destZoomScale / 2 from the center, e.g. 200 * 3.2 = 640
		// each side, framing a 1280-px band.
		page.maskLeft.animate().x(page.zoomCenterX-page.maskLeft.getWidth()-(page.rootView.getWidth()/2*destZoomScale)).setInterpolator(sDecelerator).setDuration(500).setListener(null);
		page.maskRight.animate().x(page.zoomCenterX+(page.rootView.getWidth()/2*destZoomScale)).setInterpolator(sDecelerator).setDuration(500).setListener(null);
		page.maskUp.animate().y(page.zoomCenterY-page.maskUp.getHeight()-(page.rootView.getHeight()/2*destZoomScale)).setInterpolator(sDecelerator).setDuration(500).setListener(null);
		page.maskDown.animate().y(page.zoomCenterY+((page.rootView.getHeight()/2)*destZoomScale)).setInterpolator(sDecelerator).setDuration(500).setListener(null);
		
		((Reader) page.getActivity()).hideIndex();
	}

	/**
	 * Returns zoom image and hotspot to scale 1 (vertically the app scale), centered on
	 * zoomCenter; PageAnimEndListener then restores the page image and paging.
	 */
	public static void zoomOutLandscape(Page page) {
		((AppManager)page.getActivity().getApplicationContext()).setPendingUpdate(false);
		
		DecelerateInterpolator sDecelerator = new DecelerateInterpolator();
		
		page.zoomImage.animate().scaleX(1).scaleY(page.appManager.scale).x(page.zoomCenterX-page.zoomWidth/2).y(page.zoomCenterY-page.zoomHeight/2).setInterpolator(sDecelerator).setDuration(500).setListener(new PageAnimEndListener(page));
		page.hotspotView.animate().scaleX(1).scaleY(page.appManager.scale).x(page.zoomCenterX-page.zoomWidth/2).y(page.zoomCenterY-page.zoomHeight/2).setInterpolator(sDecelerator).setDuration(500).setListener(null);
		page.maskLeft.animate().x(page.zoomCenterX-page.maskLeft.getWidth()-page.screenWidth/2).setInterpolator(sDecelerator).setDuration(500).setListener(null);
		page.maskRight.animate().x(page.zoomCenterX+page.screenWidth/2).setInterpolator(sDecelerator).setDuration(500).setListener(null);
		page.maskUp.animate().y(page.zoomCenterY-page.maskUp.getHeight()-page.screenHeight/2).setInterpolator(sDecelerator).setDuration(500).setListener(null);
		page.maskDown.animate().y(page.zoomCenterY+page.screenHeight/2).setInterpolator(sDecelerator).setDuration(500).setListener(null);
	}
}
