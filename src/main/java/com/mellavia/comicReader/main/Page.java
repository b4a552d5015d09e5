/*
 * Shows one comic page as a pager fragment and zooms into its panels. onActivityCreated reads the
 * arguments from newInstance, then branches by orientation. Landscape starts a
 * ResolutionPageLoader and a PageLoader with LandscapeGestureListener. Portrait turns paging off,
 * starts a PageImageLoader with PageGestureListener and sets the forward direction. onStop cancels
 * these loader tasks and onStart runs them again, and the zoom methods scale and move zoomImage
 * and a hotspot view so one panel fills the screen, with four mask layouts framing it.
 */
package com.mellavia.comicReader.main;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mellavia.comicReader.hotspot.HotspotView;
import com.mellavia.comicReader.panels.Panel;
import com.mellavia.comicReader.tools.LandscapeGestureListener;
import com.mellavia.comicReader.tools.PageGestureListener;
import com.milero.happystudio.R;
import com.milero.mebooks.AppManager;

import java.util.ArrayList;

public class Page extends Fragment {

	public View rootView;

	private String pageSmallId;
	public ArrayList<Panel> panels;
	public ArrayList<RelativeLayout> panelViews;
	// Per panel in portrait, 0 where it lies in the left half of the spread, 1 in the right
	public ArrayList<Integer> panelSides;
	public int screenWidth;
	public int screenHeight;
	public int zoomWidth;
	public int zoomHeight;
	public int zoomCenterX;
	public int zoomCenterY;
	boolean loaded = false;
	private RelativeLayout rootLayout;

	public ImageView zoomImage;
	public ImageView pageImage;

	/**
	 * The four masks start one screen width or height off each side and are moved by the zoom
	 * methods to border the enlarged panel.
	 */
	public RelativeLayout maskLeft;
	public RelativeLayout maskRight;
	public RelativeLayout allLayout;
	public RelativeLayout maskUp;
	public RelativeLayout maskDown;

	public AppManager appManager;

	ResolutionPageLoader landscapeLoader;
	PageLoader zoomLoader;
	PageImageLoader portraitLoader;

	public HotspotView hotspotView;
	public HotspotView hotspotViewPortraitZoom;

	public GestureDetector gestureDetector;
	boolean zooming = false;
	public boolean initialized = false;
	/**
	 * Set by updateDirection and read by zoomInPortrait to choose which way the zoom offset
	 * shifts.
	 */
	public boolean forward = true;
	public boolean ready = true;
	public boolean zoomEnabled = true;

	/**
	 * With isPendingUpdate false, sets up hotspotView at twice the zoom image's size; otherwise
	 * sets up the portrait zoom view at the zoom image's own size. The zoom image must already be
	 * laid out, since its size is read here.
	 */
	public void showHotspot(int index) {
		int width;
		int height;
		
		if (!appManager.isPendingUpdate()) {
			width = zoomImage.getWidth() * 2;
			height = zoomImage.getHeight() * 2;
			hotspotView.setVisibility(View.VISIBLE);
			hotspotView.setup(getActivity(), index,
					0, 0, width, height);
		} else {
			width = zoomImage.getWidth();
			height = zoomImage.getHeight();
			hotspotViewPortraitZoom.setVisibility(View.VISIBLE);
			hotspotViewPortraitZoom.setup(getActivity(), index,
					0, 0, width, height);
		}

	}

	public void showHotspotFit(int index) {
		int left;
		int top;
		int width;
		int height;

		// With the flag false, hotspotView is sized to the page image and centred, so it lies over
		// the centred page image.
		if (!appManager.isPendingUpdate()) {
			RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
					pageImage.getWidth(), pageImage.getHeight());
			lp2.addRule(RelativeLayout.CENTER_VERTICAL);
			lp2.addRule(RelativeLayout.CENTER_HORIZONTAL);
			hotspotView.setLayoutParams(lp2);

		}
		left = pageImage.getWidth();
		top = pageImage.getHeight();
		width = 0;
		height = 0;

		hotspotView.setVisibility(View.VISIBLE);
		hotspotView.setup(getActivity(), index,
				left, top, width, height);

	}

	@Override
	public void onStart() {
		super.onStart();
		// A load that onStop cancelled starts again.
		if (landscapeLoader != null && landscapeLoader.isCancelled()) {
			landscapeLoader = new ResolutionPageLoader(this, this);
			landscapeLoader.execute(pageSmallId);
		}
		if (zoomLoader != null && zoomLoader.isCancelled()) {
			zoomLoader = new PageLoader(this, this);
			zoomLoader.execute(pageSmallId);
		}
		if (portraitLoader != null && portraitLoader.isCancelled()) {
			portraitLoader = new PageImageLoader(this, this);
			portraitLoader.execute(pageSmallId);
		}
	}

	@Override
	public void onStop() {

		// Only running loaders are cancelled, and kept so that onStart can start them again.
		if (landscapeLoader != null
				&& landscapeLoader.getStatus() == AsyncTask.Status.RUNNING) {
			landscapeLoader.cancel(true);
		}
		if (zoomLoader != null && zoomLoader.getStatus() == AsyncTask.Status.RUNNING) {
			zoomLoader.cancel(true);
		}
		if (portraitLoader != null && portraitLoader.getStatus() == AsyncTask.Status.RUNNING) {
			portraitLoader.cancel(true);
		}
		super.onStop();
	}

	/**
	 * Arguments travel in a Bundle so the fragment can be recreated from them; the panel list is
	 * stored as Serializable under the key that onActivityCreated reads back.
	 */
	public static final Page newInstance(String pageSmallId,
			ArrayList<Panel> panels) {
		Page fragment = new Page();
		Bundle bundle = new Bundle();
		bundle.putString("PAGE_SMALL_ID", pageSmallId);
		bundle.putSerializable("paneles", panels);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops references so the page's views and images can be collected; the two layouts are
		// emptied before their fields are cleared, and both must have been set by onCreateView.
		panelViews = null;
		panels=null;
		panelSides = null;
		rootView = null;
		hotspotView = null;
		hotspotViewPortraitZoom = null;
		gestureDetector = null;
		landscapeLoader = null;
		zoomLoader = null;
		portraitLoader = null;
		pageImage = null;
		zoomImage = null;
		allLayout.removeAllViews();
		allLayout = null;
		rootLayout.removeAllViews();
		rootLayout = null;
		System.gc();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.page, container, false);

		pageImage = (ImageView) view.findViewById(R.id.imagePage);
		zoomImage = (ImageView) view.findViewById(R.id.imageZoom);
		rootLayout = (RelativeLayout) view.findViewById(R.id.root);
		allLayout = (RelativeLayout) view.findViewById(R.id.all);
		maskUp = (RelativeLayout) view.findViewById(R.id.maskUp);
		maskDown = (RelativeLayout) view.findViewById(R.id.maskDown);
		maskRight = (RelativeLayout) view.findViewById(R.id.maskRight);
		maskLeft = (RelativeLayout) view.findViewById(R.id.maskLeft);
		hotspotView = (HotspotView) view.findViewById(R.id.hotspotView);
		hotspotViewPortraitZoom = (HotspotView) view.findViewById(R.id.hotspotViewPortraitZoom);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		appManager = (AppManager) getActivity().getApplicationContext();
		initialized = false;
		pageSmallId = getArguments().getString("PAGE_SMALL_ID");
		panels = (ArrayList<Panel>) getArguments().getSerializable("paneles");

		DisplayMetrics metrics = new DisplayMetrics();

		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);
		screenHeight = metrics.heightPixels;
		screenWidth = metrics.widthPixels;

		maskLeft.setX(-screenWidth);
		maskRight.setX(screenWidth);
		maskUp.setY(-screenHeight);
		maskDown.setY(screenHeight);

		panelViews = new ArrayList<RelativeLayout>();

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			gestureDetector = new GestureDetector(getActivity(),
					new LandscapeGestureListener(this));

			landscapeLoader = new ResolutionPageLoader(this, this);

			landscapeLoader.execute(pageSmallId);
			zoomLoader = new PageLoader(this, this);

			zoomLoader.execute(pageSmallId);

		} else {

			((Reader) getActivity()).disablePaging();
			((Reader) getActivity()).resetPager();
			
			gestureDetector = new GestureDetector(getActivity(),
					new PageGestureListener(this));

			portraitLoader = new PageImageLoader(this, this);
			portraitLoader.execute(pageSmallId);
			
			// Portrait pages compute their direction when created, comparing against the last
			// position the previous page stored.
			updateDirection();
			
		}
	}

	/**
	 * Steps appManager's page index through 0, 1 and 2, setting a flag at each step, and does
	 * nothing once it reaches 3. On current page 0, index 0 goes to 1 with isVideoPlaying set at
	 * once, 1 goes to 2 with isSoundOn set and isLoggedIn set 400 ms later, and 2 stays. On any
	 * other page each flag is set 400 ms after its step, and the step from 2 to 3 also resets the
	 * index to 0 at that time.
	 */
	final void advanceTutorial() {
		if (appManager
				.getPageIndex() < 3) {
			if (((Reader) getActivity())
					.getCurrentPage() == 0) {
				if (appManager
						.getPageIndex() == 0) {
					appManager
							.setPageIndex(appManager
									.getPageIndex() + 1);

					appManager.isVideoPlaying=true;
					
				} else if (appManager
						.getPageIndex() == 1) {
					appManager
							.setPageIndex(appManager
									.getPageIndex() + 1);

					appManager.isSoundOn=true;
					Handler h = new Handler();
					h.postDelayed(new Runnable() {

						public void run() {
							appManager.isLoggedIn = true;
						}
					}, 400);
				}
			} else {
				if (appManager
						.getPageIndex() == 0) {
					appManager
							.setPageIndex(appManager
									.getPageIndex() + 1);

					Handler h = new Handler();
					h.postDelayed(new Runnable() {

						public void run() {
							appManager.isVideoPlaying=true;
						}
					}, 400);

				} else if (appManager
						.getPageIndex() == 1) {
					appManager
							.setPageIndex(appManager
									.getPageIndex() + 1);

					Handler h = new Handler();
					h.postDelayed(new Runnable() {

						public void run() {
							appManager.isLoggedIn = true;
						}
					}, 400);
				} else if (appManager
						.getPageIndex() == 2) {
					appManager
							.setPageIndex(appManager
									.getPageIndex() + 1);

					Handler h = new Handler();
					h.postDelayed(new Runnable() {

						public void run() {
							
							appManager.isSoundOn=true;
							appManager
									.setPageIndex(0);
						}
					}, 400);
				}
			}
		}

	}
	
	/**
	 * Saves the current page as the last position before deciding, so the next page compares
	 * against this one. On the last page, sort mode 0 goes to 1 with forward true, and 1 ends at 0
	 * with forward false; any other mode leaves forward unchanged. With a cover shown, middle
	 * pages with sort mode below 3 step it upward as forward, backward, forward.
	 */
	private void updateDirection() {
		int currentPage = ((Reader) getActivity()).getCurrentPage();
		int lastpos = ((Reader) getActivity())
				.getLastPosition();
		((Reader) getActivity())
				.setLastPosition(currentPage);

		if (currentPage == ((Reader) getActivity())
				.getPageCount() - 1) {
			// Last page

			if (appManager
					.getSortMode() == 0) {
				appManager
						.setSortMode(appManager
								.getSortMode() + 1);

				forward = true;
			} else if (appManager
					.getSortMode() == 1) {
				appManager
						.setSortMode(appManager
								.getSortMode() + 1);

				forward = false;

				appManager
				.setSortMode(0);
			}

		} else if (appManager
				.isShowingCover()) {
			if (currentPage != 0
					&& currentPage != ((Reader) getActivity())
							.getPageCount() - 1 && appManager
					.getSortMode() < 3) {

				if (appManager
						.getSortMode() 
						== 0) {
					appManager
							.setSortMode(appManager
									.getSortMode() + 1);

					forward = true;
				} else if (appManager
						.getSortMode() == 1) {
					appManager
							.setSortMode(appManager
									.getSortMode() + 1);

					forward = false;
				} else {
					appManager
							.setSortMode(appManager
									.getSortMode() + 1);

					forward = true;
				}
			} else {
				// Page 0 always goes forward; otherwise a last position of 4 and a current page of
				// 3 give forward false, and an equal position leaves forward as it was.
				if (currentPage == 0) {
					forward = true;
				} else {
					if (currentPage > lastpos) {
						forward = true;
					} else if (currentPage < lastpos) {
						forward = false;
					}
				}
			}
		} else {
			if (currentPage == 0) {
				forward = true;
			} else {
				if (currentPage > lastpos) {
					forward = true;
				} else if (currentPage < lastpos) {
					forward = false;
				}
			}

		}
	}

	/**
	 * Without a zoom drawable yet, hands the panel index to HidingPageTask; otherwise zooms at
	 * once around the centre of the zoom image placed at the page image's position.
	 */
	public void zoomInLandscape(int index) {
		if (zoomImage.getDrawable() == null) {
			HidingPageTask task = new HidingPageTask(this);
			task.execute(index);
		} else {
			((Reader) getActivity()).disablePaging();


			appManager
					.setSelectedPanel(index);

			zoomImage.setVisibility(View.VISIBLE);

			pageImage.setVisibility(View.INVISIBLE);

			maskLeft.setVisibility(View.VISIBLE);
			maskRight.setVisibility(View.VISIBLE);
			maskUp.setVisibility(View.VISIBLE);
			maskDown.setVisibility(View.VISIBLE);
			zoomCenterX = Float.valueOf(pageImage.getX() + zoomWidth / 2)
					.intValue();
			zoomCenterY = Float.valueOf(pageImage.getY() + zoomHeight / 2)
					.intValue();

			float xL = panelViews.get(index).getX();
			int xP = Float.valueOf(xL
					+ (panelViews.get(index).getWidth() / 2)).intValue();
			int yP = Float.valueOf(panelViews.get(index).getY()
					 + panelViews.get(index).getHeight() / 2)
					.intValue();

			for (int j = 0; j < panelViews.size(); j++) {
				panelViews.get(j).setVisibility(View.INVISIBLE);
			}

			// The scale is the smaller of the height fit (times appManager.scale) and the width
			// fit, so the panel fits both ways: zoomHeight 800, panel 400x200, screen width 1280
			// and scale 1 give 4 and 3.2, so 3.2.
			float dy = (appManager.scale
					* zoomHeight / panelViews.get(index).getHeight());
			float dx = (float) screenWidth / panelViews.get(index).getWidth();
			if (dy > dx)
				dy = dx;

			// Scaling about the view's centre moves a point at distance d to d times the scale, so
			// shifting by the panel centre's offset times the scale brings the panel centre onto
			// the zoom centre.
			float x = (zoomCenterX - xP) * dy;
			float y = (zoomCenterY - yP) * dy;

			zoomImage.setScaleX(dy);
			zoomImage.setScaleY(dy * (appManager.scale));

			zoomImage.setX((zoomCenterX - zoomWidth / 2 + x));
			zoomImage.setY((zoomCenterY - zoomHeight / 2 + y));

			hotspotView.setScaleX(dy);
			hotspotView.setScaleY(dy * (appManager.scale));

			hotspotView.setX((zoomCenterX - zoomWidth / 2 + x));
			hotspotView.setY((zoomCenterY - zoomHeight / 2 + y));

			// Each mask is set flush against one edge of the scaled panel, half its scaled width
			// or height from the centre.
			maskLeft.setX(zoomCenterX - (maskLeft.getWidth())
					- (panelViews.get(index).getWidth() / 2 * dy));
			maskRight.setX(zoomCenterX
					+ (panelViews.get(index).getWidth() / 2 * dy));

			maskUp.setY(zoomCenterY - (maskUp.getHeight())
					- (panelViews.get(index).getHeight() / 2 * dy));
			maskDown.setY(zoomCenterY
					+ (panelViews.get(index).getHeight() / 2 * dy));

		}
	}

	/**
	 * Works like zoomInLandscape, but centred on the screen, waiting through WaitingPageTask when
	 * no zoom drawable is set, and shifting the image right when forward and left otherwise by
	 * from times the scale, halved.
	 */
	public void zoomInPortrait(int index) {
		if (zoomImage.getDrawable() == null) {
			WaitingPageTask task = new WaitingPageTask(this);
			task.execute(index);
		} else {
			maskLeft.setVisibility(View.VISIBLE);
			maskRight.setVisibility(View.VISIBLE);
			maskUp.setVisibility(View.VISIBLE);
			maskDown.setVisibility(View.VISIBLE);

			appManager
					.setSelectedPanel(index);

			float xL = panelViews.get(index).getX();
			int xP = Float.valueOf(xL
					+ (panelViews.get(index).getWidth() / 2)).intValue();
			int yP = Float.valueOf(panelViews.get(index).getY()
					 + panelViews.get(index).getHeight() / 2)
					.intValue();

			for (int j = 0; j < panelViews.size(); j++) {
				panelViews.get(j).setVisibility(View.INVISIBLE);
			}

			zoomCenterX = Float.valueOf(screenWidth / 2).intValue();
			zoomCenterY = Float.valueOf(screenHeight / 2).intValue();

			int from = -zoomWidth / 2;
			if (forward)
				from = zoomWidth / 2;

			// The scale is twice the smaller fit: screen 800x1280, panel 400x300 and scale 1 give
			// about 4.27 and 2, so 4. Offsets are then halved and the masks use half the scale,
			// leaving an 800 px window, the full screen width.
			float dy = (appManager.scale
					* screenHeight / panelViews.get(index).getHeight()) ;
			float dx = (float) screenWidth / panelViews.get(index).getWidth();
			if (dy > dx)
				dx = dx * 2;
			else {
				dx = dy * 2;
			}
			dy = dx;

			float x = (zoomCenterX - xP) * dx;
			float y = (zoomCenterY - yP) * dy;

			x = (x + from * dx) / 2;
			y = (y) / 2;

			zoomImage.setScaleX(dy);
			zoomImage.setScaleY(dy * (appManager.scale));

			zoomImage.setX((zoomCenterX - zoomWidth / 2 + x));
			zoomImage.setY((zoomCenterY - zoomHeight / 2 + y));

			hotspotViewPortraitZoom.setScaleX(dy);
			hotspotViewPortraitZoom.setScaleY(dy
					* (appManager.scale));

			hotspotViewPortraitZoom.setX((zoomCenterX - zoomWidth / 2 + x));
			hotspotViewPortraitZoom.setY((zoomCenterY - zoomHeight / 2 + y));

			maskLeft.setX(zoomCenterX - maskLeft.getWidth()
					- (panelViews.get(index).getWidth() / 2 * dx / 2));
			maskRight.setX(zoomCenterX
					+ (panelViews.get(index).getWidth() / 2 * dx / 2));

			maskUp.setY(zoomCenterY - maskUp.getHeight()
					- (panelViews.get(index).getHeight() / 2 * dx / 2));
			maskDown.setY(zoomCenterY
					+ (panelViews.get(index).getHeight() / 2 * dx / 2));

			zoomImage.setVisibility(View.VISIBLE);
		}
	}

}
