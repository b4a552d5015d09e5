/*
 * Runs the library screen. On creation it locks small and normal screens to portrait, wires the
 * shop button, the ticker banner and its close button, registers a broadcast receiver, and may
 * open a product named in the launching intent. Every resume reloads the shelf with a
 * BookLoadTask, and the receiver reloads it again after unzip or delete broadcasts and moves the
 * ticker on CHANGE_TICKER. Opening a book checks its path, then builds or parses the book on a
 * worker thread, stores it in the shared AppManager and starts CurlActivity on the UI thread.
 */
package com.milero.mebooks;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.b.a.g;
import com.google.gson.Gson;
import com.mellavia.reader.curl.CurlActivity;
import com.mellavia.reader.model.BookInstalled;
import com.mellavia.reader.model.Hotspot;
import com.mellavia.reader.model.Page;
import com.mellavia.reader.model.Points;
import com.mellavia.reader.services.WriteToDiskIntent;
import com.mellavia.reader.state.SettingsStore;
import com.mellavia.shop.customViewClasses.MessageDialog;
import com.mellavia.shop.main.BookGateway;
import com.mellavia.shop.main.CollectionDetailListFragment;
import com.mellavia.shop.main.ItemDetailFragment;
import com.mellavia.shop.main.ProductListFragment;
import com.mellavia.shop.main.ShopActivity;
import com.mellavia.shop.model.ProductLabel;
import com.mellavia.shop.services.ChangeTickerService;
import com.mellavia.shop.utils.ProductPaths;
import com.mellavia.shop.utils.ShopUtils;
import com.milero.happystudio.R;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseUser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import xmlwise.Plist;
import xmlwise.XmlParseException;

public class MeBooks extends Activity {
	
	/**
	 * Set true in onResume and false in onStop, so it stays true while the activity is paused but
	 * not yet stopped. ProgressReceiver uses it to decide whether to reload books and whether to
	 * change the ticker.
	 */
	boolean isResumed;
	
	/**
	 * Application object cast in onCreate. openBook, openComic and the ticker tap sound all depend
	 * on it, so it must be assigned before any of them runs.
	 */
	AppManager appManager;
	
	ProgressBar progressBar;
	
	ImageView loadingImage;
    FlowLayout flowLayout;
    TextView tickerText;
    RelativeLayout tickerLayout;
    /**
     * Index into BookGateway.getCategories() that the ticker tap opens. changeTicker sets it;
     * otherwise it keeps Java's default of 0.
     */
    int tickerIndex;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it listens for the whole life of
     * the activity, including while the activity is paused or stopped.
     */
    private ProgressReceiver progressReceiver;
    
    @Override
	protected void onStop() {
		super.onStop();
		isResumed = false;
	}
    
    @Override
    protected void onPause() {
    	super.onPause();

    	// The delayed reset is only scheduled when both views are set, so the runnable never
    	// touches a null field.
    	if (progressBar != null && loadingImage != null) {

    		Handler myHandler = new Handler();
    		Runnable myRunnable = new Runnable() {
    			public void run() {
    				progressBar.setVisibility(View.INVISIBLE);
    				loadingImage.clearColorFilter();        	
    			}
    		};

    		// The reset runs 1000 ms after pausing, so the spinner and the tinted image stay
    		// visible for one second after the user leaves.
    		myHandler.postDelayed(myRunnable, 1000);
    	}
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        Analytics.trackScreen("Library");

        isResumed = true;
        // Each return to the foreground starts a new BookLoadTask, so books installed or removed
        // while the screen was away appear without a restart.
        new BookLoadTask(this).execute();
    }

    /**
     * Only the first label is used: its price becomes the banner text and its note is parsed as a
     * colour. Color.parseColor throws IllegalArgumentException for a string it cannot read. An
     * empty list leaves the banner as it is and starts no service.
     */
    public void showTicker(ArrayList<ProductLabel> tickers) {

        if (tickers.size() > 0) {
            tickerText.setText(tickers.get(0).getPrice());
            tickerLayout.setBackgroundColor(Color.parseColor(tickers.get(0).getNote()));

            tickerLayout.setVisibility(View.VISIBLE);

            // ChangeTickerService is started only when there is at least one ticker to show.
            // onDestroy stops it.
            startService(new Intent(getBaseContext(), ChangeTickerService.class));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // These two steps undo onCreate's registration and showTicker's service start. Together
        // they keep the receiver and the service from outliving the activity.
        stopService(new Intent(getBaseContext(),ChangeTickerService.class));
        unregisterReceiver(progressReceiver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must come before setContentView, because Android rejects window features requested
        // after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // screenLayout is masked with SCREENLAYOUT_SIZE_MASK to extract the size class. Only small
        // and normal screens are locked to portrait; large and xlarge screens can still rotate.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL ||
            (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.me_books);

        // Pass the signed-in (non-anonymous) Parse user's id, name and e-mail on
        ParseUser currentUser = ParseUser.getCurrentUser();
        if (currentUser != null && !ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
            if (currentUser.getObjectId() != null)
                g.a(currentUser.getObjectId());

            if (currentUser.getUsername() != null)
                g.b(currentUser.getUsername());

            if (currentUser.getEmail() != null)
                g.c(currentUser.getEmail());
        }

        BookGateway.getInstance(this).loadTicker(this);

        flowLayout = (FlowLayout) findViewById(R.id.flowLayout);

        ImageView button = (ImageView) findViewById(R.id.buttonShop);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The click sound loads on a throwaway thread, so the click handler does not wait
                // for the asset before checking the network.
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        ShopUtils.loadAsset(getBaseContext(), "Sounds/ui_select.mp3");
                    }
                });

                t.start();

                Analytics.trackEvent("Shop Button", "Tap", "Open shop button tapped");

                // The shop opens only when a network is available; otherwise a dialog with just an
                // OK button is shown.
                if(ShopUtils.isNetworkAvailable(getBaseContext())){
                    Intent intent = new Intent(getBaseContext(), ShopActivity.class);
                    startActivity(intent);
                }
                else{
                    MessageDialog messageDialog = new MessageDialog(MeBooks.this,"Connection Error", "No internet connection.");
                    messageDialog.setNegativeButton(android.R.string.ok, null);
                    messageDialog.show();
                }
            }
        });

        // The cast only succeeds if the application class registered for this app is an
        // AppManager; otherwise it throws ClassCastException.
        appManager = (AppManager) getApplicationContext();
        SettingsStore store = new SettingsStore(getApplicationContext());
        appManager.setSettingsStore(store);

        //  Broadcast receiver
        IntentFilter intentFilter = new IntentFilter();
        // These three actions are exactly the ones ProgressReceiver.onReceive distinguishes.
        intentFilter.addAction("com.mellavia.mebooks.intent.action.UNZIP_COMPLETE");
        intentFilter.addAction("com.mellavia.mebooks.intent.action.DELETE_COMPLETE");
        intentFilter.addAction("com.mellavia.mebooks.intent.action.CHANGE_TICKER");
        progressReceiver = new ProgressReceiver();
        registerReceiver(progressReceiver, intentFilter);

        //  Ticker

        tickerText  = (TextView) findViewById(R.id.text_ticker);
        tickerLayout = (RelativeLayout) findViewById(R.id.ticker);
        tickerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Uses appManager as the context, which is safe here because appManager was
                // assigned earlier in onCreate.
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        ShopUtils.loadAsset(appManager, "Sounds/ui_select.mp3");
                    }
                });

                t.start();

                // tickerIndex starts at 0 and changes only through CHANGE_TICKER broadcasts
                // received while the activity is resumed.
                String ticker = BookGateway.getCategories().get(tickerIndex).getTitle();
                // The title and category come from the same category entry and are handed to
                // ShopActivity as the "ticker" and "category" extras.
                String category = BookGateway.getCategories().get(tickerIndex).getCategory();

                Analytics.trackEvent("Ticker", "Tap", "Ticker tapped: " + ticker);

                Intent intent = new Intent(getBaseContext(), ShopActivity.class);
                intent.putExtra("ticker", ticker);
                intent.putExtra("category", category);
                startActivity(intent);
            }
        });

        ImageButton button_closeTicker = (ImageButton) findViewById(R.id.closeTicker);
        button_closeTicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Analytics.trackEvent("Ticker", "Close", "Ticker close");

                // A positive translationY equal to the banner's own height slides it down out of
                // view with easing. Setting it to GONE when the animation ends also removes the
                // space it took in the layout.
                tickerLayout.animate()
                        .translationY(tickerLayout.getHeight())
                        .setInterpolator(new DecelerateInterpolator())
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                tickerLayout.setVisibility(View.GONE);
                            }
                        });
            }
        });

        // A launching intent can ask for a product to be opened straight away. This happens last
        // in onCreate, after appManager and the receiver are set up, because openBook and
        // openComic depend on them.
        String openProductId = getIntent().getStringExtra("com.milero.mebooks.EXTRA_OPEN_PRODUCT_ID");

        if (openProductId != null) {
            Toast toast = Toast.makeText(getBaseContext(), "Loading...", Toast.LENGTH_LONG);
            toast.show();

            // When the flag is missing it defaults to false, so the product opens as a picture
            // book.
            boolean isComic = getIntent().getBooleanExtra("com.milero.mebooks.EXTRA_OPEN_IS_COMIC", false);

            if (isComic)
                openComic(openProductId);
            else
                openBook(openProductId);
        }
    }

    /**
     * The index is stored before the lookup, so a later tap uses it even if updating the banner
     * fails. An out-of-range index or a colour string Color.parseColor rejects throws inside the
     * try, and the exception is passed to g.a instead of crashing the receiver.
     */
    public void changeTicker(int index) {

        Log.d("changeTicker", "********change Ticker******  :  " + index);
        tickerIndex = index;

        try {

            if(BookGateway.getCategories() != null && BookGateway.getCategories().size() > 0) {
                if(BookGateway.getCategories().get(index) != null){
                    tickerText.setText(BookGateway.getCategories().get(index).getPrice());
                    tickerLayout.setBackgroundColor(Color.parseColor(BookGateway.getCategories().get(index).getNote()));
                }
            }
        } catch (Exception ex) {
            g.a(ex);
        }
    }

	/**
	 * Returns the display's scale factor relative to 160 dpi; for example, a 320 dpi screen gives
	 * 2.0.
	 */
	private float getDensity(Context context){
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();   
		return metrics.density;
	}

	public void openComic(final String pId){

        Analytics.trackEvent("Library Comic", "Start reading", "Open comic to read: " + pId);

        // The reader state in AppManager is reset before loading, so the comic starts unzoomed at
        // page index 0, with the book counter at 0 and the store, cover, pending-update and
        // book-open flags all cleared.
        appManager.setReaderOpen(true);
        appManager.setZoomWidth(0);
        appManager.setZoomHeight(0);
        appManager.setBookCounter(0);
        appManager.setStoreOpen(false);
        appManager.setShowingCover(false);
        appManager.setPendingUpdate(false);
        appManager.setBookOpen(false);

        appManager.setPageIndex(0);

        ComicLoadTask task = new ComicLoadTask(this, pId);
        task.execute();
    }

    public void openBook(final String pId){
        Analytics.trackEvent("Library Book", "Start reading", "Open book to read: " + pId);

        // The base path has no extension; ".json" or ".plist" is appended later. For example, pId
        // "abc" gives <picture books dir>abc/content/abc.
        final String xmlPath = ProductPaths.getDirectoryFor("Picture Books") + pId + "/content/" + pId;

        // Both paths are canonicalised and must stay under the picture-book directory. An id such
        // as "../other" resolves outside it, so the method logs the id and returns before touching
        // appManager or starting a thread.
        if (!isWithinDirectory(ProductPaths.getDirectoryFor("Picture Books"), ProductPaths.getDirectoryFor("Picture Books") + pId + "/content/")
                || !isWithinDirectory(ProductPaths.getDirectoryFor("Picture Books"), xmlPath)) {
            Log.e("openBook", "Invalid book id: " + pId);
            return;
        }

        // The content directory, the JSON file path and the raw id are stored on appManager before
        // parsing begins.
        appManager.setDownloadPath(ProductPaths.getDirectoryFor("Picture Books") + pId + "/content/");
        appManager.setUnzipPath(ProductPaths.getDirectoryFor("Picture Books") + pId + "/content/" + pId+".json");
        appManager.setContentPath(pId);

        final String contentPath = pId;
        // File reading and parsing run off the UI thread. Only the activity launch is posted back
        // with runOnUiThread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {

                    appManager.setReaderOpen(true);

                    BookInstalled book = new BookInstalled();

                    File jsonFile = new File(xmlPath + ".json");
                    // A cached JSON book is preferred. The plist is parsed only when no JSON file
                    // exists next to it.
                    if (!jsonFile.exists()) {
                        File file = new File(xmlPath + ".plist");

                        //Read plist file
                        try {
                            // Every cast below assumes the plist's types: strings for Title,
                            // PageSize and the two positions, and an Integer for PageCount. A
                            // mismatch throws ClassCastException, which only the outer catch at
                            // the end of run handles.
                            Map<String, Object> rootDict = Plist.load(file);

                            book.setName((String) rootDict.get("Title"));
                            book.setPageSize((String) rootDict.get("PageSize"));
                            book.setPagePos((String) rootDict.get("PageLandscapePos"));
                            book.setPagePosPortrait((String) rootDict.get("PagePortraitPos"));
                            book.setPageCount((Integer) rootDict.get("PageCount"));

                            ArrayList<Page> pages = new ArrayList<Page>();
                            book.setPages(pages);

                            // Each Hotspots entry is a dictionary with Points, PageIndex, Page and
                            // PrerecordingFilename. Several hotspots can share one PageIndex and
                            // are grouped onto the same Page.
                            ArrayList<HashMap> hotspotsList = (ArrayList<HashMap>) rootDict.get("Hotspots");
                            Object [] hotspotList = hotspotsList.toArray();

                            for (int i = 0; i < hotspotList.length; i++) {

                                //Page
                                Page page = new Page();
                                HashMap hotspot = (HashMap) hotspotList[i];
                                Hotspot h = new Hotspot();
                                Object [] hotspotArray = ((ArrayList) hotspot.get("Points")).toArray();
                                ArrayList<Points> hPoints = new ArrayList<Points>();
                                int pageId = 0;
                                String pageName = "";
                                String fileName = "";

                                for (int j = 0; j < hotspotArray.length; j++) {
                                    // A point string such as "{12.5,30}" has its braces stripped
                                    // and is split on the comma, giving x 12.5 and y 30.
                                    String[] point = ((String) hotspotArray[j]).replace("{", "").replace("}", "").split(",");
                                    Points p = new Points();
                                    p.setX(Float.parseFloat(point[0]));
                                    p.setY(Float.parseFloat(point[1]));
                                    hPoints.add(p);
                                }

                                h.setPoints(hPoints);

                                pageId = (Integer) hotspot.get("PageIndex");
                                pageName = (String) hotspot.get("Page");

                                fileName = (String) hotspot.get("PrerecordingFilename");
                                h.setAudioFile(fileName);

                                page.setId(pageId);
                                page.setName(pageName);

                                // The first hotspot starts the page list. Every later hotspot
                                // either joins an existing page with the same id or starts a new
                                // page.
                                if (book.getPages() == null || book.getPages().size() <= 0) {
                                    ArrayList<Hotspot> pageHotspots = new ArrayList<Hotspot>();
                                    pageHotspots.add(h);
                                    page.setHotspots(pageHotspots);
                                    book.getPages().add(page);
                                }
                                else {
                                    boolean pageFound = false;

                                    // If an existing page matches but its id is not below
                                    // PageCount, the loop breaks with pageFound still false. The
                                    // check below then rejects the hotspot too; for example, with
                                    // PageCount 12 a hotspot on PageIndex 12 is logged as invalid
                                    // and dropped.
                                    for (Page p : book.getPages()) {
                                        if (p.getId() == page.getId() && p.getHotspots() != null) {
                                            if(p.getId() < book.getPageCount()){
                                                p.getHotspots().add(h);
                                                pageFound = true;
                                                Log.d("HotSpot", "Adding hotspot for page " + pageName);
                                                break;
                                            }
                                            else
                                                break;
                                        }
                                    }

                                    if (!pageFound) {

                                        if(page.getId() < book.getPageCount()){
                                            ArrayList<Hotspot> pageHotspots = new ArrayList<Hotspot>();
                                            pageHotspots.add(h);
                                            page.setHotspots(pageHotspots);
                                            book.getPages().add(page);
                                            Log.d("HotSpot", "Adding hotspot for page " + pageName);
                                        }
                                        else{
                                            Log.d("HotSpot", "Hotspot No valido " + pageName);
                                        }
                                    }
                                }
                            }

                            // Pages are sorted by Page's natural ordering. If there were no
                            // hotspots the list is empty, get(0) below throws, the outer catch
                            // takes it, and no reader is launched.
                            Collections.sort(book.getPages());
                            int numPages = book.getPages().size();

                            int numPlistPages = book.getPageCount();

                            String name = book.getPages().get(0).getName();
                            // split takes a regex, so the dot is escaped to split on a literal
                            // dot. For example, "Bunny_page03.jpg" becomes "Bunny_page03" and
                            // "jpg".
                            String[] pageInfo = name.split("\\.");

                            // A second book copies only the metadata; its pages are regenerated
                            // below from PageCount rather than from the hotspot entries.
                            BookInstalled bookCompleted = new BookInstalled();
                            bookCompleted.setBookCover(book.getBookCover());
                            bookCompleted.setName(book.getName());
                            bookCompleted.setPageCount(book.getPageCount());
                            bookCompleted.setPagePos(book.getPagePos());
                            bookCompleted.setPagePosPortrait(book.getPagePosPortrait());
                            bookCompleted.setPageSize(book.getPageSize());
                            bookCompleted.setPages(new ArrayList<Page>());

                            // One page per page index; pages without hotspots get an empty one
                            for (int j = 0; j < numPlistPages; ++j) {

                                String basePageName = book.getName() + "_page";
                                // Page numbers below 10 get a leading zero: j = 3 gives
                                // "<Title>_page03.jpg" and j = 12 gives "<Title>_page12.jpg". The
                                // name comes from the book title, not from the plist's page names.
                                String pageName = j < 10 ? basePageName + "0" + j + ".jpg" : basePageName + j + ".jpg";

                                Page completePage = new Page();

                                ArrayList<Points> emptyPoints = new ArrayList<Points>();

                                ArrayList<Hotspot> pageHotspots = new ArrayList<Hotspot>();

                                try {
                                    boolean pageFound = false;

                                    // The parsed pages are looked up by id equal to j, and the
                                    // hotspot list of the first match is reused directly.
                                    for (Page bookPage : book.getPages()) {
                                        if (bookPage.getId() == j) {
                                            pageHotspots = bookPage.getHotspots();
                                            pageFound = true;
                                            break;
                                        }
                                    }

                                    // A page with no hotspots gets one empty Hotspot holding a
                                    // single default Points, so every generated page has a
                                    // non-empty hotspot list. The catch block applies the same
                                    // fallback if the lookup throws.
                                    if (!pageFound) {
                                        Hotspot emptyHotspot = new Hotspot();
                                        emptyPoints.add(new Points());
                                        pageHotspots.add(emptyHotspot);
                                        emptyHotspot.setPoints(emptyPoints);
                                    }
                                } catch (Exception ex) {
                                    Hotspot emptyHotspot = new Hotspot();
                                    emptyPoints.add(new Points());
                                    pageHotspots.add(emptyHotspot);
                                    emptyHotspot.setPoints(emptyPoints);
                                }

                                completePage.setHotspots(pageHotspots);
                                completePage.setId(j);
                                completePage.setName(pageName);

                                bookCompleted.getPages().add(completePage);
                            }

                            // Cover page: the first page's name with its number replaced by "00"
                            String coverName = pageInfo[0].substring(0, pageInfo[0].length() - 2) + "00." + pageInfo[1];
                            // Worked example: first page "Bunny_page03.jpg" loses its last two
                            // characters to give "Bunny_page", so the cover is "Bunny_page00.jpg".
                            // Id -1 sets it apart from the content pages 0 to PageCount-1, and no
                            // hotspots are set on it.
                            Page coverPage = new Page();
                            coverPage.setId(-1);
                            coverPage.setName(coverName);

                            bookCompleted.getPages().add(coverPage);

                            Collections.sort(bookCompleted.getPages());

                            // The book is stored on appManager before the launch is posted, so it
                            // is already in place when CurlActivity is created.
                            appManager.setInstalledBook(bookCompleted);

                            MeBooks.this.runOnUiThread(new Runnable() {

                                public void run() {

                                    Log.d("UI thread", "I am the UI thread");

                                    Intent intent = new Intent(getBaseContext(), CurlActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                    startActivity(intent);
                                }
                            });

                            // Only the plist branch starts the write service; the JSON branch does
                            // not.
                            startWriteService(bookCompleted);

                        } catch (XmlParseException e) {
                            // On a plist parse or read failure, readerOpen is cleared and no
                            // reader is launched.
                            e.printStackTrace();
                            appManager.setReaderOpen(false);
                        } catch (IOException e) {
                            e.printStackTrace();
                            appManager.setReaderOpen(false);
                        }
                    }
                    else {
                        BufferedReader br = null;
                        try {
                            br = new BufferedReader(new FileReader(xmlPath + ".json"));
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }

                        Gson gson = new Gson();

                        try{
                            // Gson maps the JSON straight onto BookInstalled. If it throws, the
                            // JSON file is deleted and openBook runs again, which then takes the
                            // plist branch because the file is gone.
                            book = gson.fromJson(br, BookInstalled.class);
                        }
                        catch (Exception ex){
                            deleteFileAndReopen(contentPath, xmlPath + ".json");
                        }
                        finally {
                            // The reader is closed in finally even after a parse failure; an
                            // IOException from close goes to the outer catch.
                            if (br != null) br.close();
                        }

                        System.gc();
                        // The JSON branch sorts pages the same way as the plist branch before
                        // storing the book.
                        Collections.sort(book.getPages());

                        appManager.setInstalledBook(book);

                        MeBooks.this.runOnUiThread(new Runnable() {

                            public void run() {

                                Log.d("UI thread", "I am the UI thread");

                                Intent intent = new Intent(getBaseContext(), CurlActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                startActivity(intent);

                            }
                        });
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        thread.start();
    }

    /**
     * Canonical paths resolve "..", "." and symbolic links before the prefix test. A trailing
     * separator is added to the base so that "/books2/x" does not count as inside "/books". Any
     * IOException while resolving counts as outside.
     */
    private static boolean isWithinDirectory(String baseDir, String path) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The intent carries no extras, so WriteToDiskIntent receives nothing from bookI.
     */
    private void startWriteService(BookInstalled bookI) {

        Intent intent = new Intent(getBaseContext(), WriteToDiskIntent.class);

        startService(intent);
    }

    /**
     * An inner, non-static class so it can read isResumed and start tasks and ticker changes on
     * the enclosing activity.
     */
    public class ProgressReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("com.mellavia.mebooks.intent.action.UNZIP_COMPLETE")) {
                // On xlarge layouts an unzip always reloads the shelf. On other sizes it reloads
                // only while the activity is resumed and all three shop fragments report isLoaded.
                if (AppManager.getInstance().isXlargeLayout()) {
                    Log.e("LIBRARY BROADCASTRECEIVER", "ACTION_UNZIP_COMPLETE");
                     new BookLoadTask(MeBooks.this).execute();
                }
                else {

                    if (isResumed && ProductListFragment.isLoaded && CollectionDetailListFragment.isLoaded && ItemDetailFragment.isLoaded) {
                        Log.e("LIBRARY BROADCASTRECEIVER", "ACTION_UNZIP_COMPLETE");
                        new BookLoadTask(MeBooks.this).execute();
                    }
                }
            }
            else if(intent.getAction().equals("com.mellavia.mebooks.intent.action.DELETE_COMPLETE")){
                // A delete reloads immediately only on xlarge layouts; on other sizes the next
                // onResume reload shows the change.
                if (AppManager.getInstance().isXlargeLayout()) {
                    Log.e("LIBRARY BROADCASTRECEIVER", "ACTION_DELETE_COMPLETE");
                    new BookLoadTask(MeBooks.this).execute();
                }
            }
            else if(intent.getAction().equals("com.mellavia.mebooks.intent.action.CHANGE_TICKER")){
                if (isResumed) {
                    // If the extra is missing the index falls back to 0, the first category.
                    int currentTicker =  intent.getIntExtra("currentIndexTickerObject", 0);
                    MeBooks.this.changeTicker(currentTicker);
                }
            }
        }
    }

    /**
     * Does nothing if the file is already gone. Otherwise it deletes the file and calls openBook
     * again, which starts a fresh worker thread.
     */
    final void deleteFileAndReopen(final String bookID, final String xmlPath){

        File file = new File(xmlPath);

        if(file.exists()){
            file.delete();
            openBook(bookID);
        }

    }
}
