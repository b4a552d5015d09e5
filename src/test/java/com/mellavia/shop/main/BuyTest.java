/*
 * Drives paid and unpaid purchases from the item screen, the shop list and a collection screen,
 * with the billing reached through device.billing and the Parse backend. A paid test taps the
 * price, has billing pay for the product id, confirms with Buy, then waits for the saved
 * PurchasedBook rows and the unpacked files. The unpaid test confirms without paying and checks
 * that the button, the user and the queue are unchanged. The purchases helper reads back the rows
 * of the current user, so its result depends on the user the purchase flow left signed in.
 */
package com.mellavia.shop.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.mellavia.shop.model.Product;
import com.mellavia.shop.model.ProductQueue;
import com.mellavia.shop.utils.ProductPaths;
import com.milero.happystudio.R;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import device.Device;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class BuyTest extends ShopTestCase {

	@Test
	public void paidBuySavesThePurchaseAndInstallsTheBook() throws Exception {
		openItem("three_little_kites_mb");
		waitForButton("$2.99");
		// The labels the button shows are recorded from here on, so this runs before the tap; the
		// order check below reads them.
		List<String> buttonTexts = texts(actionButton());

		Device.tap(actionButton());
		// Lets the purchase dialog open, so that the Buy button exists to be found.
		device.pump(100);
		// Paying comes before Buy; the unpaid test skips this step and the purchase is refused.
		device.billing.pay("three_little_kites_mb");
		Device.tap(Device.find("Buy"));
		waitForButton("Read");
		// The purchase row is saved after the install, so it is waited for, not read at once.
		waitFor(() -> purchases().size() == 1, "the purchase");

		// The labels must come in the order Purchasing, 100%, Installing, Read; the message prints
		// the whole recorded list when they don't.
		assertTrue(buttonTexts.toString(), buttonTexts.indexOf("Purchasing") < buttonTexts.indexOf("100%")
				&& buttonTexts.indexOf("100%") < buttonTexts.indexOf("Installing") && buttonTexts.indexOf("Installing") < buttonTexts.indexOf("Read"));
		assertEquals(Arrays.asList("three_little_kites_mb"), purchases());
		// The first page inside content shows that the archive was fetched and unpacked.
		assertTrue(new File(ProductPaths.productsDir + "three_little_kites_mb/content/three_little_kites_mb_page00.jpg").exists());
	}

	@Test
	public void unpaidBuyBuysNothing() throws Exception {
		openItem("three_little_kites_mb");
		waitForButton("$2.99");

		Device.tap(actionButton());
		device.pump(100);
		Device.tap(Device.find("Buy"));
		// Gives the refused purchase time to settle before the checks.
		device.pump(500);

		assertEquals("$2.99", actionButton().getText().toString());
		// No current user means the purchase created no account and saved no row.
		assertNull(ParseUser.getCurrentUser());
		assertNull(ProductQueue.getInstance().peek());
	}

	@Test
	public void paidBuyFromTheShopListDownloadsTheBook() throws Exception {
		ShopActivity shop = (ShopActivity) openShopList().getActivity();
		shop.showCategory(1);
		waitFor(() -> shown("The River Adventure"), "the chapter books");
		ProductListFragment list = (ProductListFragment) shop.getSupportFragmentManager().findFragmentById(R.id.frame_container);
		Product river = list.adapter.findBookById("river_adventure_ch");

		// A click on the list row starts the purchase directly, without opening the item screen.
		list.onProductClicked(river);
		device.pump(100);
		device.billing.pay("river_adventure_ch");
		Device.tap(Device.find("Buy"));

		// Locked is the state whose row button reads Read, so it marks the book as installed.
		waitFor(() -> river.isLocked(), "the book installed");
		waitFor(() -> purchases().size() == 1, "the purchase");
		assertEquals(Arrays.asList("river_adventure_ch"), purchases());
	}

	@Test
	public void paidBundleSavesEachBookAndQueuesThemInOrder() throws Exception {
		start(CollectionDetailListActivity.class,
				new Intent().putExtra("com.mellavia.shop.main.COLLECTION_ID", "bedtime_collection"));
		waitFor(() -> shown("$4.99"), "the bundle's price");

		Device.tap(Device.find("$4.99"));
		device.pump(100);
		// Billing is paid for the collection's id, not for each of its books.
		device.billing.pay("bedtime_collection");
		Device.tap(Device.find("Buy"));
		// Only a short pump, so the queue is read while both books are still in it.
		device.pump(50);

		List<Product> queue = ProductQueue.getInstance().getQueue();
		assertEquals("three_little_kites_mb", queue.get(0).getProductId());
		assertEquals("moon_and_the_mouse_mb", queue.get(1).getProductId());
		// The second book waits behind the first, so it carries the featured flag.
		assertTrue(queue.get(1).isFeatured());
		waitFor(() -> !ProductQueue.getInstance().hasItems(), "both books installed");
		waitFor(() -> purchases().size() == 3, "three purchases");
		// One row for the bundle and one for each book, in the ascending productId order of the
		// query.
		assertEquals(Arrays.asList("bedtime_collection", "moon_and_the_mouse_mb", "three_little_kites_mb"), purchases());
		assertTrue(new File(ProductPaths.productsDir + "moon_and_the_mouse_mb/content").isDirectory());
	}

	/** The product ids of the PurchasedBook rows of the current user, sorted. */
	static List<String> purchases() {
		// ParseException is checked, so it is rethrown unchecked; this lets the waitFor lambdas
		// call purchases directly.
		try {
			return ParseQuery.getQuery("PurchasedBook").whereEqualTo("user", ParseUser.getCurrentUser())
					.orderByAscending("productId").find().stream().map(p -> p.getString("productId")).toList();
		} catch (ParseException e) {
			throw new IllegalStateException(e);
		}
	}
}
