/*
 * Browses the shop on the seeded backend. It covers the category lists and the drawer, the
 * featured banner, My Books, ticker and tag search, and the collection and item screens. It also
 * checks the rules that turn product flags into button labels, merge owned, installed and queued
 * ids into product states, and hide books blocked in the device's territory. Most tests start an
 * activity, wait through loadedList or loadedCollection until the adapter has the expected rows,
 * then compare rows() strings of the form "title | button". book() builds a priced picture book
 * with a single flag, and rowButton and itemButton render it as a list row or an item screen. Rows
 * a test adds to the shared backend get names made unique by nanoTime and are deleted in a finally
 * block.
 */
package com.mellavia.shop.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mellavia.shop.model.BundleProduct;
import com.mellavia.shop.model.DownloadedProduct;
import com.mellavia.shop.model.NarratedBook;
import com.mellavia.shop.model.Product;
import com.mellavia.shop.model.ProductQueue;
import com.mellavia.shop.utils.ProductPaths;
import com.milero.happystudio.R;
import com.milero.mebooks.AppManager;
import com.milero.mebooks.AppTestCase;
import com.milero.mebooks.MeBooks;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import device.Device;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The shop's lists, My Books, tag search, collection and item detail on the seeded backend. */
public class ShopBrowseTest extends AppTestCase {

	// ---------- screens ----------

	@Test
	public void categoryListsCollectionsFirstAndDrawerSwitchesWithBillingPrices() {
		ShopActivity shop = start(ShopActivity.class, new Intent());
		// With no extras the shop opens on Picture Books, and a collection row comes before the
		// books.
		ProductListFragment list = loadedList(shop);

		assertEquals("Picture Books", shop.getActionBar().getTitle());
		assertEquals(Arrays.asList("Bedtime Collection | View", "ABC of Animals | Download", "The Lonely Crow | Download"), rows(list));

		ListView drawer = (ListView) shop.findViewById(R.id.list_slidermenu);
		// Drawer entry 2 is the Comics category, as the title check below shows.
		drawer.performItemClick(drawer.getChildAt(2), 2, 2);
		// Passing the old list makes the wait hold until a new fragment replaces it.
		final ProductListFragment comics = loadedList(shop, list);
		// Billing prices arrive after the rows, so the wait holds until the first label is a
		// price.
		waitFor(() -> comics.adapter.getBook(0).getUnlockLabel().startsWith("$"));

		assertEquals("Comics", shop.getActionBar().getTitle());
		assertEquals(Arrays.asList("Captain Pebble: Storm Island | Unlock", "Captain Pebble: The Lost Map | Unlock"), rows(comics));
		assertEquals("$1.99", comics.adapter.getBook(1).getUnlockLabel());
	}

	@Test
	public void featuredBannerLoadsRotatesAndRestartsForTheNextCategory() {
		ShopActivity shop = start(ShopActivity.class, new Intent());
		final ProductListFragment list = loadedList(shop);
		// The progress bar goes away once the banner images have loaded.
		waitFor(() -> list.rootView.findViewById(R.id.featured_progressbar).getVisibility() == View.GONE);
		int banner = bannerRes(list);

		// 5.3 s of simulated time is enough for the banner to turn once. The image changes, and
		// the broadcast index moves to 1.
		device.pump(5300);

		assertTrue(bannerRes(list) != banner);
		assertEquals(1, lastFeaturedIndex());

		// the comics have one featured image: their list shows it at once, not after the turn
		final ProductListFragment comics = switchTo(shop, 2);
		waitFor(() -> comics.rootView.findViewById(R.id.featured_progressbar).getVisibility() == View.GONE);
		assertEquals(0, lastFeaturedIndex());
	}

	@Test
	public void myBooksListsTheAccountsPurchasesAndTheInstalledProducts() throws ParseException {
		ParseUser user = signUp();
		// A purchase row for the signed-up user, and a separate locally installed book, so My
		// Books has one row from each source.
		ParseObject purchase = new ParseObject("PurchasedBook");
		purchase.put("productId", "river_adventure_ch");
		purchase.put("source", "android");
		purchase.put("user", user);
		purchase.save();
		install("lonely_crow_mb");

		start(MeBooks.class, new Intent());
		tap("buttonShop");
		ShopActivity shop = (ShopActivity) top();
		loadedList(shop);

		// Category 3 is My Books. The rows are compared sorted, so only which rows appear counts,
		// not their order.
		assertEquals(Arrays.asList("The Lonely Crow | Delete", "The River Adventure | Download"), sorted(rows(switchTo(shop, 3))));
	}

	@Test
	public void myBooksWithoutUserListsOnlyInstalledOnesAndEmptyAsksBilling() {
		// The _cm suffix puts this folder under Comics.
		install("captain_pebble_02_cm");
		start(MeBooks.class, new Intent());
		tap("buttonShop");
		final ShopActivity shop = (ShopActivity) top();
		loadedList(shop);
		assertEquals(Arrays.asList("Captain Pebble: Storm Island | Delete"), rows(switchTo(shop, 3)));

		// The installed list is emptied and recentIds set to null, so the wait below can see
		// loadOwnedProducts fill recentIds in again.
		AppManager.getInstance().downloadedProducts.clear();
		AppManager.getInstance().recentIds = null;
		final ProductListFragment before = currentList(shop);
		shop.showCategory(3);
		// The wait needs both the new fragment and the refilled recentIds; either one alone can
		// come first.
		waitFor(() -> currentList(shop) != before && AppManager.getInstance().recentIds != null);
		assertEquals(0, currentList(shop).adapter.getCount());
		// loadOwnedProducts asked billing what this device bought (the stand-in: nothing)
		assertEquals(new ArrayList<String>(), AppManager.getInstance().recentIds);
	}

	@Test
	public void tickerTapSearchesTheTickersTag() {
		final MeBooks meBooks = start(MeBooks.class, new Intent());
		// The ticker is shown only once its seed has loaded, so only then can it be tapped.
		waitFor(() -> meBooks.findViewById(R.id.ticker).getVisibility() == View.VISIBLE);
		tap("text_ticker");
		ShopActivity shop = (ShopActivity) top();

		// the seeded ticker's tag is empty: every picture book holds it, no collection row
		assertEquals(Arrays.asList("ABC of Animals | Download", "The Lonely Crow | Download",
				"The Moon and the Mouse | Unlock", "Three Little Kites | Unlock"), rows(loadedList(shop)));
	}

	@Test
	public void tagSearchListsOnlyTheCategorysBooksHoldingTheTag() {
		ShopActivity shop = start(ShopActivity.class, new Intent().putExtra("ticker", "adventure").putExtra("category", "Comics"));

		// The River Adventure holds the tag too, but is a chapter book
		assertEquals("Comics", shop.getActionBar().getTitle());
		assertEquals(Arrays.asList("Captain Pebble: Storm Island | Unlock", "Captain Pebble: The Lost Map | Unlock"), rows(loadedList(shop)));
	}

	@Test
	public void collectionButtonOpensTheCollectionWithItsSeries() throws Exception {
		ShopActivity shop = start(ShopActivity.class, new Intent());
		loadedList(shop);
		device.pump(200);
		// View is the button of the collection row at the top of the list.
		tap("View");

		CollectionDetailListActivity detail = (CollectionDetailListActivity) top();
		assertEquals("Bedtime Collection", detail.getActionBar().getTitle());
		// The collection row shows its own price, followed by the books of its series.
		assertEquals(Arrays.asList("Bedtime Collection | $4.99", "Three Little Kites | Unlock", "The Moon and the Mouse | Unlock"),
				rows(loadedCollection(detail, "$4.99")));
	}

	@Test
	public void collectionByIdLoadsFromTheBackend() {
		CollectionDetailListActivity detail = start(CollectionDetailListActivity.class,
				new Intent().putExtra("com.mellavia.shop.main.COLLECTION_ID", "bedtime_collection"));

		assertEquals(Arrays.asList("Bedtime Collection | $4.99", "Three Little Kites | Unlock", "The Moon and the Mouse | Unlock"),
				rows(loadedCollection(detail, "$4.99")));
		assertEquals("Bedtime Collection", detail.getActionBar().getTitle());
	}

	@Test
	public void bookRowOpensItsItemScreenWithThePrice() {
		ShopActivity shop = start(ShopActivity.class, new Intent());
		loadedList(shop);
		final ProductListFragment comics = switchTo(shop, 2);
		waitFor(() -> comics.adapter.getBook(0).getUnlockLabel().startsWith("$"));
		ListView list = comics.getListView();
		// Header rows come first in the ListView, so position 1 past them is the second comic.
		list.performItemClick(null, 1 + list.getHeaderViewsCount(), 0);
		device.pump(300);

		ItemDetailActivity item = (ItemDetailActivity) top();
		assertEquals("Captain Pebble: The Lost Map", text(item, R.id.titulo_book));
		assertEquals("Ada Fenwick", text(item, R.id.autor));
		assertEquals("$1.99", text(item, R.id.boton_precio));
	}

	@Test
	public void itemByIdLoadsTheBookAndAnUnknownIdIsNotFound() {
		final ItemDetailActivity item = start(ItemDetailActivity.class,
				new Intent().putExtra("com.mellavia.shop.main.ITEM_ID", "three_little_kites_mb"));
		waitFor(() -> "$2.99".equals(text(item, R.id.boton_precio)));
		assertEquals("Three Little Kites", text(item, R.id.titulo_book));
		assertEquals("Three Little Kites", item.getActionBar().getTitle());

		start(ItemDetailActivity.class, new Intent().putExtra("com.mellavia.shop.main.ITEM_ID", "no_such_book_mb"));
		// An unknown id ends in a dialog instead of an item screen, so the latest shown dialog is
		// awaited.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		assertTrue(dialogText().contains("Item not found."));
	}

	// ---------- rules ----------

	@Test
	public void listRowButtonFollowsTheProductsState() {
		ShopActivity shop = start(ShopActivity.class, new Intent());
		ProductListFragment list = loadedList(shop);

		// Each book carries one flag. The purchasing case sets the unlock label instead of a flag,
		// and the label shows through.
		assertEquals("Waiting", rowButton(list, book("featured")));
		assertEquals("Purchasing", rowButton(list, book("purchasing")));
		assertEquals("Downloading", rowButton(list, book("new")));
		assertEquals("Deleting", rowButton(list, book("hidden")));
		assertEquals("Installing", rowButton(list, book("purchased")));
		assertEquals("Read", rowButton(list, book("locked")));
		assertEquals("Delete", rowButton(list, book("free")));
		assertEquals("Download", rowButton(list, book("previewable")));
		assertEquals("Download", rowButton(list, book("bundle")));
		// With no flag a priced book reads Unlock in a list row; the same book reads its price on
		// the item screen.
		assertEquals("Unlock", rowButton(list, book("")));
		NarratedBook freeBook = book("");
		freeBook.setProductId("abc_of_animals_and_mb");
		// The same empty state with this product id reads Download, so the label also depends on
		// the id.
		assertEquals("Download", rowButton(list, freeBook));
		// A bundle product reads View, not a price.
		assertEquals("View", rowButton(list, new BundleProduct()));
	}

	@Test
	public void itemScreenButtonFollowsTheItemsState() {
		assertEquals("Read", itemButton(book("locked")));
		assertEquals("Delete", itemButton(book("free")));
		assertEquals("Waiting", itemButton(book("featured")));
		assertEquals("Download", itemButton(book("bundle")));
		assertEquals("Download", itemButton(book("previewable")));
		NarratedBook priced = book("");
		priced.setUnlockLabel("$2.99");
		assertEquals("$2.99", itemButton(priced));
	}

	@Test
	public void ownedInstalledAndQueuedProductsGetTheirStates() {
		start(ShopActivity.class, new Intent());
		// An owned id becomes previewable, an installed id becomes free, the queue head becomes
		// new and the queued book behind it becomes featured.
		AppManager.getInstance().wishList.add("owned_mb");
		AppManager.getInstance().downloadedProducts.add(new DownloadedProduct("installed_mb", "Picture Books"));
		NarratedBook head = book("new");
		head.setProductId("head_mb");
		NarratedBook waiting = book("");
		waiting.setProductId("waiting_mb");
		ProductQueue.getInstance().enqueue(head);
		ProductQueue.getInstance().enqueue(waiting);

		ArrayList<NarratedBook> books = new ArrayList<>();
		for (String id : new String[] {"owned_mb", "installed_mb", "head_mb", "waiting_mb"}) {
			NarratedBook b = book("");
			b.setProductId(id);
			books.add(b);
		}
		// The bundle list is empty, so the merged list is the four books in input order.
		ArrayList<Product> merged = BookGateway.getInstance(RuntimeEnvironment.getApplication()).mergeProducts(new ArrayList<BundleProduct>(), books);

		assertTrue(merged.get(0).isPreviewable());
		assertTrue(merged.get(1).isFree());
		assertTrue(merged.get(2).isNew() && !merged.get(2).isFeatured());
		assertTrue(merged.get(3).isFeatured() && !merged.get(3).isNew());
	}

	@Test
	public void collectionWhoseBooksAreAllInstalledIsAllYours() {
		start(ShopActivity.class, new Intent());
		// Both books of the collection are installed, so the collection row reads They're all
		// yours now.
		AppManager.getInstance().downloadedProducts.add(new DownloadedProduct("three_little_kites_mb", "Picture Books"));
		AppManager.getInstance().downloadedProducts.add(new DownloadedProduct("moon_and_the_mouse_mb", "Picture Books"));
		CollectionDetailListActivity detail = start(CollectionDetailListActivity.class,
				new Intent().putExtra("com.mellavia.shop.main.COLLECTION_ID", "bedtime_collection"));

		assertEquals(Arrays.asList("Bedtime Collection | They're all yours now", "Three Little Kites | Delete", "The Moon and the Mouse | Delete"),
				rows(loadedCollection(detail, "They're all yours now")));
	}

	@Test
	public void chapterBooksListHoldsOnlyChapterBooks() {
		ShopActivity shop = start(ShopActivity.class, new Intent());
		loadedList(shop);

		assertEquals(Arrays.asList("The River Adventure | Unlock"), rows(switchTo(shop, 1)));
	}

	@Test
	public void booksBlockedInTheDevicesTerritoryAreHidden() throws ParseException {
		String tag = "territory" + System.nanoTime();
		// One row is blocked in this device's territory. The other is blocked only in ZZ, which is
		// a different code from the device's.
		ParseObject blocked = productRow(tag, "blocked", AppManager.getInstance().getTerritory());
		ParseObject elsewhere = productRow(tag, "elsewhere", "ZZ");
		try {
			// chapter books, so that no other list of the shared backend shows them meanwhile
			ShopActivity shop = start(ShopActivity.class, new Intent().putExtra("ticker", tag).putExtra("category", "Chapter Books"));
			// Only the row blocked elsewhere is listed.
			assertEquals(Arrays.asList("Elsewhere " + tag + " | Unlock"), rows(loadedList(shop)));

			// The blocked book is not found by id either.
			start(ItemDetailActivity.class, new Intent().putExtra("com.mellavia.shop.main.ITEM_ID", blocked.getString("productId")));
			waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
			assertTrue(dialogText().contains("Item not found."));
		} finally {
			blocked.delete();
			elsewhere.delete();
		}
	}

	// ---------- helpers ----------

	private void tap(String key) {
		try {
			// Device.tap and find throw checked exceptions; they are turned into test failures.
			Device.tap(Device.find(key));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		// 300 ms lets the tap's screen change settle.
		device.pump(300);
	}

	private ProductListFragment currentList(ShopActivity shop) {
		return (ProductListFragment) shop.getSupportFragmentManager().findFragmentById(R.id.frame_container);
	}

	private ProductListFragment loadedList(ShopActivity shop) {
		return loadedList(shop, null);
	}

	/** The shop's list once it replaced the one before and has rows */
	private ProductListFragment loadedList(final ShopActivity shop, final ProductListFragment before) {
		// At first before is null, so any loaded list passes; after a switch, the old fragment
		// with rows does not.
		waitFor(() -> currentList(shop) != before && currentList(shop) != null && currentList(shop).adapter != null
				&& currentList(shop).adapter.getCount() > 0);
		return currentList(shop);
	}

	private ProductListFragment switchTo(ShopActivity shop, int category) {
		ProductListFragment before = currentList(shop);
		shop.showCategory(category);
		return loadedList(shop, before);
	}

	private CollectionDetailListFragment loadedCollection(CollectionDetailListActivity detail, final String firstLabel) {
		final CollectionDetailListFragment f = (CollectionDetailListFragment) detail.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
		// The first row's label must match too, because prices and states arrive after the rows.
		waitFor(() -> f.adapter != null && f.adapter.getCount() > 0 && firstLabel.equals(f.adapter.getBook(0).getUnlockLabel()));
		return f;
	}

	/** Each row as the adapter draws it: "title | button" */
	private static List<String> rows(IABFragment f) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < f.adapter.getCount(); i++) {
			// A null convertView makes the adapter build a fresh row for each index.
			View row = f.adapter.getView(i, null, f.getListView());
			rows.add(((TextView) row.findViewById(R.id.title_item)).getText() + " | " + ((TextView) row.findViewById(R.id.button_price)).getText());
		}
		return rows;
	}

	private static List<String> sorted(List<String> rows) {
		ArrayList<String> copy = new ArrayList<>(rows);
		java.util.Collections.sort(copy);
		return copy;
	}

	private static String rowButton(ProductListFragment list, Product p) {
		// storeBooks replaces the loaded rows with this one product, so row 0 is p.
		list.adapter.storeBooks(new ArrayList<Product>(Arrays.asList(p)));
		View row = list.adapter.getView(0, null, list.getListView());
		return ((TextView) row.findViewById(R.id.button_price)).getText().toString();
	}

	private String itemButton(NarratedBook book) {
		// SELECTED_ITEM hands the book over directly, so its flags are not reloaded from the
		// backend.
		ItemDetailActivity item = start(ItemDetailActivity.class, new Intent().putExtra("com.mellavia.shop.main.SELECTED_ITEM", book));
		String label = text(item, R.id.boton_precio);
		// The item screen is closed, so repeated calls don't pile screens up.
		item.finish();
		device.pump(100);
		return label;
	}

	/** A priced picture book with one state flag set by name (or none) */
	private static NarratedBook book(String state) {
		NarratedBook b = new NarratedBook();
		b.setProductId("three_little_kites_mb");
		b.setTitle("Three Little Kites");
		// Any other state, including "", sets no flag.
		switch (state) {
			case "featured": b.setFeatured(true); break;
			case "purchasing": b.setUnlockLabel("Purchasing"); break;
			case "new": b.setNew(true); break;
			case "hidden": b.setHidden(true); break;
			case "purchased": b.setPurchased(true); break;
			case "locked": b.setLocked(true); break;
			case "free": b.setFree(true); break;
			case "previewable": b.setPreviewable(true); break;
			case "bundle": b.setBundle(true); break;
		}
		return b;
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String dialogText() {
		View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		StringBuilder all = new StringBuilder();
		collect(root, all);
		return all.toString();
	}

	private static void collect(View v, StringBuilder all) {
		// Depth first, each TextView's text followed by a newline, with every ViewGroup's children
		// visited in order.
		if (v instanceof TextView) all.append(((TextView) v).getText()).append('\n');
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), all);
		}
	}

	private int bannerRes(ProductListFragment list) {
		// The shadow tells which resource the banner drawable was made from, so two banners can be
		// told apart.
		return Shadows.shadowOf(((ImageView) list.rootView.findViewById(R.id.bannerone)).getDrawable()).getCreatedFromResId();
	}

	private int lastFeaturedIndex() {
		int index = -1;
		// The last CHANGE_FEATURED_IMAGE broadcast wins; the result is -1 when there was none.
		for (Intent i : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if ("com.mellavia.mebooks.intent.action.CHANGE_FEATURED_IMAGE".equals(i.getAction())) {
				index = i.getIntExtra("com.mellavia.mebooks.intent.CURRENT_INDEX_FEATURED_IMAGE", -1);
			}
		}
		return index;
	}

	/** An installed product as the library finds it: its folder with a content folder */
	private void install(String productId) {
		// A _cm suffix selects the Comics directory; any other id goes under Picture Books.
		String dir = ProductPaths.getDirectoryFor(productId.endsWith("_cm") ? "Comics" : "Picture Books");
		File folder = new File(dir, productId);
		new File(folder, "content").mkdirs();
	}

	private static ParseUser signUp() throws ParseException {
		ParseUser user = new ParseUser();
		// A unique email per run, because each sign-up needs an unused username.
		String email = "browse" + System.nanoTime() + "@example.com";
		user.setUsername(email);
		user.setEmail(email);
		user.setPassword("secret");
		user.signUp();
		return user;
	}

	private static ParseObject productRow(String tag, String name, String blockedTerritory) throws ParseException {
		ParseObject row = new ParseObject("ProductBook");
		row.put("productId", name + "_" + tag + "_mb");
		// Example: name "blocked" and tag "territory42" give the title "Blocked territory42".
		row.put("title", Character.toUpperCase(name.charAt(0)) + name.substring(1) + " " + tag);
		row.put("author", "Ada Fenwick");
		row.put("tags", tag);
		row.put("isComic", false);
		// Marked as a chapter book, neither comic nor demo, so only the Chapter Books list shows
		// it.
		row.put("isChapter", true);
		row.put("isDemo", false);
		row.put("territoriesBlocked", Arrays.asList(blockedTerritory));
		row.save();
		return row;
	}
}
