package com.mellavia.comicReader.main;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.mellavia.comicReader.pagetransformer.DepthPageTransformer;
import com.mellavia.comicReader.panels.PageLayout;
import com.mellavia.comicReader.tools.BitmapUtils;
import com.mellavia.comicReader.tools.PageLayoutHelper;
import com.mellavia.comicReader.tools.ThumbnailAdapter;
import com.mellavia.shop.utils.ProductPaths;
import com.milero.happystudio.R;
import com.milero.mebooks.AppManager;

import java.util.ArrayList;

/**
 * Activity that holds the Comic Reader: one Page fragment per comic page in the pager, the page
 * index of thumbnails over it, and the hotspot button. ComicLoadTask starts it with the panels of
 * every page and AppManager's comic set.
 */
public class Reader extends FragmentActivity {

	// The page fragments, in page order, built once for the adapter
	public ArrayList<Fragment> pages;

	// Page index: the thumbnails of the small pages, shown over the pager
	public RelativeLayout indexLayout;
	public boolean indexVisible = false;

	CustomViewPager pager;
	AppManager appManager;
	// The page the pager shows, until onPageSelected
	int shownPage = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature has to come before setContentView; called after it, it throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_reader);

		// Holds only while AppManager is the application class of the app.
		appManager = (AppManager) getApplicationContext();
		// The first pages loaded measure the page size again, as it is turned the other way after a rotation
		appManager.setZoomWidth(0);
		appManager.setZoomHeight(0);
		// layout.getPages() has one entry per comic page; its size is the page count of the pager
		// and of the index.
		PageLayout layout = (PageLayout) getIntent().getSerializableExtra("PAGE_LAYOUT");
		// Page images are "<name>_page<number>.jpg", numbered from 1, with a "small" one beside each
		String pagePath = ProductPaths.getDirectoryFor("Comics") + appManager.getComic().getName()
				+ "/content/" + appManager.getComic().getName() + "_page";

		pages = new ArrayList<Fragment>();
		ArrayList<Bitmap> thumbnails = new ArrayList<Bitmap>();
		for (int i = 0; i < layout.getPages().size(); i++) {
			pages.add(Page.newInstance("" + (i + 1), layout.getPages().get(i)));

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// Bounds-only pass first, so each thumbnail is decoded at a sample size that leaves
			// both sides at least 150 px.
			BitmapFactory.decodeFile(pagePath + (i + 1) + "small.jpg", options);
			options.inSampleSize = BitmapUtils.calculateInSampleSize(options, 150, 150);
			options.inJustDecodeBounds = false;
			// A small image that cannot be decoded adds null, so thumbnail positions stay the same
			// as page positions.
			thumbnails.add(BitmapFactory.decodeFile(pagePath + (i + 1) + "small.jpg", options));
		}

		pager = (CustomViewPager) findViewById(R.id.pager);
		pager.setAdapter(new ReaderPagerAdapter(this, getSupportFragmentManager(), pages.size()));
		pager.setPageTransformer(true, new DepthPageTransformer());
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				Page page = (Page) pager.getAdapter().instantiateItem(pager, position);
				// A page turned from a zoomed panel (pending update) is zoomed in too, at its first
				// panel going forward and at its last going back
				if (appManager.isPendingUpdate()) {
					// Compared against the page shown before this change; a page with no panels
					// gives -1 going back.
					appManager.setSelectedPanel(position > shownPage ? 0 : page.panels.size() - 1);
					appManager.setEnabled(true);
					appManager.setShowingCover(true);
				}
				// Updated only after the direction test above, which needs the old value.
				shownPage = position;
				PageLayoutHelper.restoreZoom(page);
			}
		});

		indexLayout = (RelativeLayout) findViewById(R.id.indexLayout);
		ListView thumbnailList = (ListView) findViewById(R.id.thumbnailList);
		thumbnailList.setAdapter(new ThumbnailAdapter(this, thumbnails));
		thumbnailList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Turns to the page as every page change does: a page jumped to unscrolled keeps the
				// look the page transformer gave it before it was laid out
				pager.setCurrentItem(position, true);
				hideIndex();
			}
		});
	}

	public void showIndex() {
		// Made visible before the fade in, which starts from whatever alpha the layout has.
		indexLayout.setVisibility(View.VISIBLE);
		indexLayout.animate().alpha(1).setDuration(300).setListener(new ControlsShowListener(this));
	}

	public void hideIndex() {
		indexLayout.animate().alpha(0).setDuration(300).setListener(new ControlsHideListener(this));
	}

	public void enablePaging() {
		pager.setPagingEnabled(true);
	}

	public void disablePaging() {
		pager.setPagingEnabled(false);
	}

	/**
	 * Forgets a swipe the pager was following, so one cut off by disablePaging cannot wrap to the
	 * first page once paging is on again.
	 */
	public void resetPager() {
		pager.swipeStartX = 0;
	}

	public int getCurrentPage() {
		return pager.getCurrentItem();
	}

	// The page shown before the current one, kept by the pager
	public int getLastPosition() {
		return pager.getLastItem();
	}

	public void setLastPosition(int lastPosition) {
		pager.setLastItem(lastPosition);
	}

	public int getPageCount() {
		return pages.size();
	}

	public void nextPage() {
		// ViewPager keeps the item in range, so on the last page this stays put, as previousPage
		// does on the first.
		pager.setCurrentItem(pager.getCurrentItem() + 1, true);
	}

	public void previousPage() {
		pager.setCurrentItem(pager.getCurrentItem() - 1, true);
	}

	// From the last page on to the first
	public void firstPage() {
		pager.setCurrentItem(0, true);
	}

	/**
	 * Click on the hotspot button: shows the hotspots of the current page, to draw, record, play
	 * and delete, or hides them again and saves what changed. Page gestures (isBookOpen) and
	 * paging stop while they show.
	 */
	public void toggleHotspots(View view) {
		// The fragment the pager shows, also after a rotation has restored it
		Page page = (Page) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
		boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

		if (appManager.isBookOpen()) {
			appManager.setBookOpen(false);
			// Both hotspot views close, the page one and the portrait zoom one, whichever was
			// showing.
			page.hotspotView.cancelDrawing();
			page.hotspotView.setVisibility(View.INVISIBLE);
			page.hotspotViewPortraitZoom.cancelDrawing();
			page.hotspotViewPortraitZoom.setVisibility(View.INVISIBLE);
			// Paging comes back only in landscape, where opening stopped it, and not while a panel
			// is zoomed.
			if (landscape && !appManager.isPendingUpdate())
				enablePaging();
		} else {
			appManager.setBookOpen(true);
			// Recordings are named "<page>_<hotspot>"
			appManager.setBookCounter(pager.getCurrentItem());
			if (landscape) {
				// Paging stops in landscape only; portrait leaves it as it was.
				disablePaging();
				page.showHotspotFit(pager.getCurrentItem());
			} else {
				page.showHotspot(pager.getCurrentItem());
			}
		}
	}
}
