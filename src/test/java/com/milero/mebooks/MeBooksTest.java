/*
 * Exercises the library screen MeBooks: the empty and filled shelf, the ticker loaded from the
 * backend, the shop button with and without a network, and intents that open a product in its
 * reader. Products are put in place by unzipping the CDN folder's zips in the download service's
 * layout through install and unzip, and installed reads back AppManager's list of downloaded
 * products. AppTestCase wipes the products folder before and after each test, so each test starts
 * from an empty shelf.
 */
package com.milero.mebooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.mellavia.comicReader.main.Reader;
import com.mellavia.reader.curl.CurlActivity;
import com.mellavia.shop.main.ShopActivity;
import com.mellavia.shop.model.DownloadedProduct;
import com.mellavia.shop.model.Product;
import com.mellavia.shop.model.ProductQueue;
import com.mellavia.shop.services.DeleteBookService;
import com.mellavia.shop.services.DownloadBookService;
import com.mellavia.shop.utils.ProductPaths;
import com.milero.happystudio.R;

import device.Device;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class MeBooksTest extends AppTestCase {

	/**
	 * These are the ids of zips under stubs/server/run/cdn: one picture book and one comic.
	 */
	static final String BOOK = "abc_of_animals_and_mb";
	static final String COMIC = "captain_pebble_01_cm";

	@Test
	public void libraryStartsWithShelfAndShopButton() {
		MeBooks meBooks = start(MeBooks.class, new Intent());

		assertTrue(RuntimeEnvironment.getApplication() instanceof AppManager);
		assertEquals(View.VISIBLE, meBooks.findViewById(R.id.flowLayout).getVisibility());
		assertTrue(meBooks.findViewById(R.id.buttonShop).isShown());
	}

	@Test
	public void emptyShelfShowsNoCovers() {
		MeBooks meBooks = start(MeBooks.class, new Intent());

		assertEquals(0, ((FlowLayout) meBooks.findViewById(R.id.flowLayout)).getChildCount());
		assertTrue(AppManager.getInstance().downloadedProducts.isEmpty());
	}

	// A cover for each installed product, the same scan as the app's installed products
	@Test
	public void shelfShowsInstalledProductsAndTapOpensTheBook() throws Exception {
		install(BOOK, "Picture Books");
		install(COMIC, "Comics");
		MeBooks meBooks = start(MeBooks.class, new Intent());

		// There is one cover per installed product, and installed gives them as id and category,
		// book first and comic second.
		assertEquals(2, ((FlowLayout) meBooks.findViewById(R.id.flowLayout)).getChildCount());
		assertEquals(List.of(BOOK + " Picture Books", COMIC + " Comics"), installed());

		Device.tap(Device.find(BOOK));
		waitFor(() -> top() instanceof CurlActivity);
		// Opening a picture book points AppManager at productsDir/<id>/content/, where install put
		// its files.
		assertEquals(ProductPaths.productsDir + BOOK + "/content/", AppManager.getInstance().getDownloadPath());
	}

	// On an extra-large screen the shelf follows the download and delete services
	@Test
	@Config(qualifiers = "xlarge")
	public void shelfReloadsWhenAProductIsUnzippedOrDeleted() {
		MeBooks meBooks = start(MeBooks.class, new Intent());
		FlowLayout shelf = (FlowLayout) meBooks.findViewById(R.id.flowLayout);
		Product comic = new Product();
		comic.setProductId(COMIC);
		comic.setComic(true);
		// The comic is queued before the download service starts, and the shelf reaching one cover
		// is taken as the sign it reloaded after the unzip.
		ProductQueue.getInstance().enqueue(comic);

		meBooks.startService(new Intent(meBooks, DownloadBookService.class));
		waitFor(() -> shelf.getChildCount() == 1);
		// The delete service is told the product by id and by type, using the same Comics category
		// name that install uses for comics.
		meBooks.startService(new Intent(meBooks, DeleteBookService.class)
				.putExtra("PRODUCT_ID", COMIC).putExtra("PRODUCT_TYPE", "Comics"));
		waitFor(() -> shelf.getChildCount() == 0);
		assertTrue(AppManager.getInstance().downloadedProducts.isEmpty());
	}

	// The backend's Ticker row, cycled by ChangeTickerService; a tap opens the shop
	@Test
	public void tickerFromBackendCyclesAndOpensTheShop() throws Exception {
		MeBooks meBooks = start(MeBooks.class, new Intent());
		waitFor(() -> meBooks.tickerLayout.isShown());
		assertEquals("Tap here for more books!", meBooks.tickerText.getText().toString());

		// the service's first CHANGE_TICKER comes 5 s after it starts
		meBooks.tickerIndex = -1;
		// Starting from -1, reaching 0 is taken as the first update having arrived, and the 7000
		// ms limit leaves 2 s of slack over the 5 s first change.
		waitFor(() -> meBooks.tickerIndex == 0, 7000);

		Device.tap(Device.find("ticker"));
		waitFor(() -> top() instanceof ShopActivity);
		// The tap passes an empty ticker extra and the current category, here the Picture Books
		// that freshDevice sets.
		assertEquals("", top().getIntent().getStringExtra("ticker"));
		assertEquals("Picture Books", top().getIntent().getStringExtra("category"));
	}

	@Test
	public void closeButtonHidesTheTicker() throws Exception {
		MeBooks meBooks = start(MeBooks.class, new Intent());
		waitFor(() -> meBooks.tickerLayout.isShown());

		Device.tap(Device.find("closeTicker"));
		device.pump(600);

		assertEquals(View.GONE, meBooks.tickerLayout.getVisibility());
	}

	@Test
	public void shopButtonOpensTheShop() throws Exception {
		start(MeBooks.class, new Intent());

		Device.tap(Device.find("buttonShop"));
		device.pump(300);

		assertTrue(top() instanceof ShopActivity);
	}

	@Test
	public void shopButtonWithoutNetworkShowsConnectionErrorAndStartsNothing() throws Exception {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is reported as disconnected Wi-Fi before MeBooks starts.
		Shadows.shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		MeBooks meBooks = start(MeBooks.class, new Intent());

		Device.tap(Device.find("buttonShop"));
		device.pump(300);

		assertTrue(Device.find("Connection Error").isShown());
		// MeBooks is still on top, so the tap started no shop activity.
		assertEquals(meBooks, top());
	}

	// The shop's Read button for a comic
	@Test
	public void openProductIntentOpensTheComicInItsReader() throws Exception {
		install(COMIC, "Comics");

		// The two extras name the product and mark it as a comic, so it opens in Reader from
		// comicsDir instead of productsDir.
		start(MeBooks.class, new Intent()
				.putExtra("com.milero.mebooks.EXTRA_OPEN_PRODUCT_ID", COMIC)
				.putExtra("com.milero.mebooks.EXTRA_OPEN_IS_COMIC", true));
		waitFor(() -> top() instanceof Reader);

		assertEquals(ProductPaths.comicsDir + COMIC + "/content/", AppManager.getInstance().getDownloadPath());
	}

	@Test
	public void bookIdClimbingOutOfTheBooksFolderIsRejected() throws Exception {
		// a readable book one folder above the books folder, where "../<id>" leads
		File above = new File(ProductPaths.productsDir).getParentFile();
		// Creating productsDir lets the ../<id> path resolve through it. The book is unzipped
		// twice, once keeping the zip's own <id>/ prefix under the parent and once into
		// <id>/content there, so the rejection cannot come from the files being absent.
		new File(ProductPaths.productsDir).mkdirs();
		unzip(BOOK, above, "");
		unzip(BOOK, new File(above, BOOK + "/content"), BOOK + "/");

		start(MeBooks.class, new Intent().putExtra("com.milero.mebooks.EXTRA_OPEN_PRODUCT_ID", "../" + BOOK));
		device.pump(1000);

		assertTrue(top() instanceof MeBooks);
		// No reader may open, and no download path may be set.
		assertNull(AppManager.getInstance().getDownloadPath());
	}

	/** Unzips the CDN stand-in's zip as DownloadBookService does: into <folder><id>/content. */
	static void install(String id, String category) throws Exception {
		// getDirectoryFor picks the folder by category; Comics goes under comicsDir, as the comic
		// test's expected path shows.
		unzip(id, new File(ProductPaths.getDirectoryFor(category) + id + "/content"), id + "/");
	}

	static void unzip(String id, File folder, String strip) throws Exception {
		try (ZipFile zip = new ZipFile("stubs/server/run/cdn/" + id + ".zip")) {
			for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
				ZipEntry entry = e.nextElement();
				// Every occurrence of strip is removed from the entry name, so with "<id>/" an
				// entry <id>/page.png lands at folder/page.png.
				File file = new File(folder, entry.getName().replace(strip, ""));
				// Parent folders are made for each entry, so entries need not come after their
				// folders.
				file.getParentFile().mkdirs();
				try (InputStream in = zip.getInputStream(entry); FileOutputStream out = new FileOutputStream(file)) {
					in.transferTo(out);
				}
			}
		}
	}

	static List<String> installed() {
		List<String> ids = new ArrayList<>();
		// Each entry is written as "<id> <category>", in the order of AppManager's list.
		for (DownloadedProduct p : AppManager.getInstance().downloadedProducts)
			ids.add(p.getProductId() + " " + p.category);
		return ids;
	}

}
