/*
 * Keeps the running Application in a static field so any class can reach one shared object, and on
 * start configures Parse with the id, client key and server from string resources. The fields are
 * plain mutable state passed between screens: BookLoadTask replaces downloadedProducts after each
 * scan, and ComicLoadTask sets the comic, its data path and the download path before the comic
 * Reader starts. The device helpers read the default locale, the manufacturer and the current
 * configuration at each call, so their answers follow rotation and locale changes.
 */
package com.milero.mebooks;

import android.app.Application;
import android.content.res.Configuration;
import android.os.Build;

import com.mellavia.reader.model.BookInstalled;
import com.mellavia.reader.state.PageState;
import com.mellavia.reader.state.SettingsStore;
import com.mellavia.shop.model.DownloadedProduct;
import com.milero.happystudio.R;
import com.parse.Parse;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The application: Parse set up, the state the library, the shop and both readers share, and
 * what the app knows of the device.
 */
public class AppManager extends Application {

	/**
	 * Null until onCreate runs, so getInstance returns null before then.
	 */
	private static AppManager instance;

	// The installed products (books and comics), as the library found them on disk
	public ArrayList<DownloadedProduct> downloadedProducts = new ArrayList<DownloadedProduct>();
	// The product ids the signed-in Parse account owns
	public ArrayList<String> wishList = new ArrayList<String>();
	// The skus Play billing last reported as owned
	public ArrayList<String> recentIds;

	// Picture-book reader
	private BookInstalled installedBook;
	// The hotspots whose narration is playing
	private ArrayList<PageState> readerPages = new ArrayList<PageState>();
	private PageState currentReaderPage;
	private SettingsStore settingsStore;
	private String downloadPath;
	private String contentPath;
	private String unzipPath;
	private boolean readerOpen;
	private boolean offline;

	// Comic reader
	private BookInstalled comic;
	private String comicDataPath;
	public float scale = 1F;
	public boolean isPaused;
	public boolean isZooming;
	public boolean isSoundOn;
	public boolean isLoggedIn;
	public boolean isVideoPlaying;
	public boolean pendingSlide;
	public boolean pendingShift;
	public boolean pendingZoom;
	private int zoomWidth;
	private int zoomHeight;
	private int selectedPanel;
	private int pageIndex;
	private int sortMode;
	private int bookCounter;
	private int position;
	private int fitOffset;
	private boolean pendingUpdate;
	private boolean showingCover;
	private boolean enabled;
	private boolean storeOpen;
	private boolean bookOpen;
	private boolean doublePage;
	private boolean firstPage;

	public static AppManager getInstance() {
		// Returns whatever onCreate stored; the field is static, so the same object comes back
		// from any thread.
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned first so getInstance already works for the rest of onCreate.
		instance = this;

		Parse.initialize(new Parse.Configuration.Builder(this)
				.applicationId(getString(R.string.parse_app_id))
				.clientKey(getString(R.string.parse_client_key))
				.server(getString(R.string.parse_server_url))
				.build());
	}

	public String getTerritory() {
		// Two-letter country of the default locale at call time, e.g. "US" for en_US.
		return Locale.getDefault().getCountry();
	}

	public boolean isUsLocale() {
		// Comparing from the literal keeps a null territory from throwing.
		return "US".equals(getTerritory());
	}

	public boolean isSamsungDevice() {
		// Case-insensitive, so "Samsung" and "samsung" both match Build.MANUFACTURER.
		return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
	}

	public boolean isXlargeLayout() {
		// Masks out the size bits of screenLayout and accepts only the extra-large class, so a
		// large tablet returns false.
		return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	// Large and extra-large screens
	public boolean isTabletLayout() {
		// The size constants rise with size, SMALL 1 through XLARGE 4, so >= LARGE admits both
		// large (3) and extra-large (4); UNDEFINED 0 fails.
		return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public boolean isPortrait() {
		// Square or undefined orientation counts as not portrait.
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	// One CDN folder serves the zips of every product type
	public String getCdnBaseUrl(String productType) {
		return getString(R.string.cdn_base_url);
	}

	// The two books a new account gets
	public String getProductId() {
		return "lonely_crow_mb";
	}

	public String getAlternateProductId() {
		return "abc_of_animals_and_mb";
	}

	/**
	 * Returns true in every case.
	 */
	public boolean usesPrimaryMailingList() {
		return true;
	}

	public BookInstalled getInstalledBook() {
		return installedBook;
	}

	public void setInstalledBook(BookInstalled installedBook) {
		this.installedBook = installedBook;
	}

	public ArrayList<PageState> getReaderPages() {
		// Returns the shared list itself, so changes by a caller are seen by every other holder.
		return readerPages;
	}

	public void setReaderPages(ArrayList<PageState> readerPages) {
		// Replaces the list reference; holders of the old list keep seeing the old one.
		this.readerPages = readerPages;
	}

	public void setCurrentReaderPage(PageState currentReaderPage) {
		this.currentReaderPage = currentReaderPage;
	}

	public SettingsStore getSettingsStore() {
		// Null until setSettingsStore is called; SettingsStore keeps each book's last page under
		// its name, defaulting to 0.
		return settingsStore;
	}

	public void setSettingsStore(SettingsStore settingsStore) {
		this.settingsStore = settingsStore;
	}

	public String getDownloadPath() {
		// ComicLoadTask sets this to the comic's content folder ending in "/content/", so file
		// names append to it directly.
		return downloadPath;
	}

	public void setDownloadPath(String downloadPath) {
		this.downloadPath = downloadPath;
	}

	public String getContentPath() {
		return contentPath;
	}

	public void setContentPath(String contentPath) {
		this.contentPath = contentPath;
	}

	public String getUnzipPath() {
		return unzipPath;
	}

	public void setUnzipPath(String unzipPath) {
		this.unzipPath = unzipPath;
	}

	public void setReaderOpen(boolean readerOpen) {
		this.readerOpen = readerOpen;
	}

	public void setOffline(boolean offline) {
		this.offline = offline;
	}

	public BookInstalled getComic() {
		return comic;
	}

	public void setComic(BookInstalled comic) {
		// Replaced on each ComicLoadTask run with the comic just loaded.
		this.comic = comic;
	}

	// The path the open comic is saved to
	public String getComicDataPath() {
		return comicDataPath;
	}

	public void setComicDataPath(String comicDataPath) {
		// ComicLoadTask sets the "<id>.json" path whether or not that file exists yet.
		this.comicDataPath = comicDataPath;
	}

	// The measured size of the comic page, 0 until the first page is laid out
	public int getZoomWidth() {
		return zoomWidth;
	}

	public void setZoomWidth(int zoomWidth) {
		this.zoomWidth = zoomWidth;
	}

	public int getZoomHeight() {
		return zoomHeight;
	}

	public void setZoomHeight(int zoomHeight) {
		this.zoomHeight = zoomHeight;
	}

	// The zoomed panel
	public int getSelectedPanel() {
		return selectedPanel;
	}

	public void setSelectedPanel(int selectedPanel) {
		this.selectedPanel = selectedPanel;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}

	public int getSortMode() {
		return sortMode;
	}

	public void setSortMode(int sortMode) {
		this.sortMode = sortMode;
	}

	public int getBookCounter() {
		return bookCounter;
	}

	public void setBookCounter(int bookCounter) {
		this.bookCounter = bookCounter;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getFitOffset() {
		return fitOffset;
	}

	public boolean isPendingUpdate() {
		return pendingUpdate;
	}

	public void setPendingUpdate(boolean pendingUpdate) {
		this.pendingUpdate = pendingUpdate;
	}

	public boolean isShowingCover() {
		return showingCover;
	}

	public void setShowingCover(boolean showingCover) {
		this.showingCover = showingCover;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setStoreOpen(boolean storeOpen) {
		this.storeOpen = storeOpen;
	}

	public boolean isBookOpen() {
		return bookOpen;
	}

	public void setBookOpen(boolean bookOpen) {
		this.bookOpen = bookOpen;
	}

	public boolean isDoublePage() {
		return doublePage;
	}

	public boolean isFirstPage() {
		return firstPage;
	}
}
