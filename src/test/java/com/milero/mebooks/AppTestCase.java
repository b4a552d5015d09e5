/*
 * Base for the app tests: runs them under Robolectric with the region-iterator and media-player
 * shadows and boots a new Device for each test. Before and after each test it wipes what would
 * otherwise carry over: the products folder, the download queue, BookGateway's statics, the shop's
 * My Books flag and Parse's state. Subclasses launch screens with start and advance time with
 * waitFor, which pumps the device in 100 ms steps.
 */
package com.milero.mebooks;

import android.app.Activity;
import android.content.Intent;

import com.mellavia.shop.main.BookGateway;
import com.mellavia.shop.main.ShopActivity;
import com.mellavia.shop.model.Product;
import com.mellavia.shop.model.ProductQueue;
import com.mellavia.shop.services.DownloadBookService;
import com.mellavia.shop.utils.ProductPaths;
import com.parse.ParseReset;
import com.parse.ParseUser;

import device.Device;
import device.MediaPlayerStandIn;
import device.RegionIteratorStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/** Runs the app as the device stand-in does: billing and media connected, started work run. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RegionIteratorStandIn.class, MediaPlayerStandIn.class})
public abstract class AppTestCase {

	protected final Device device = new Device();

	@Before
	public void bootDevice() {
		device.boot();
	}

	/** What outlives each test's app: the installed products, the download queue, the shop's gateway and state. */
	@Before
	@After
	public void freshDevice() throws Exception {
		// This removes the whole parent of the products folder, not only the products folder
		// itself.
		deleteTree(new File(ProductPaths.productsDir).getParentFile());
		ProductQueue.getInstance().getQueue().clear();
		// Setting the private static instance to null makes the next use of BookGateway build a
		// fresh one, and category is put back to Picture Books.
		Field gateway = BookGateway.class.getDeclaredField("instance");
		gateway.setAccessible(true);
		gateway.set(null, null);
		Field category = BookGateway.class.getDeclaredField("category");
		category.setAccessible(true);
		category.set(null, "Picture Books");
		ShopActivity.showMyBooksOnResume = false;
	}

	@After
	public void resetParse() {
		ParseUser.logOut();
		// Logging out comes first, then Parse's plugins are dropped so the next app initialises
		// Parse again.
		ParseReset.reset();
	}

	@SuppressWarnings("unchecked")
	protected <T extends Activity> T start(Class<T> type, Intent intent) {
		device.launch(intent.setClass(RuntimeEnvironment.getApplication(), type));
		device.pump(300);
		// The cast is unchecked, so if the top activity is not a T the caller gets a
		// ClassCastException.
		return (T) top();
	}

	protected Activity top() {
		return device.activities.peek().get();
	}

	/** Downloads and unzips the product through the shop's download service, until done holds. */
	protected void download(Product product, BooleanSupplier done) {
		// Emptying the queue before and after means only this product is downloaded and nothing is
		// left for the next service start.
		ProductQueue.getInstance().getQueue().clear();
		ProductQueue.getInstance().enqueue(product);
		RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), DownloadBookService.class));
		waitFor(done, 5000);
		ProductQueue.getInstance().getQueue().clear();
	}

	/** Runs the device until the condition holds, for ms at the most. */
	protected void waitFor(BooleanSupplier condition, long ms) {
		// This makes at most ms / 100 pumps of 100 ms and stops early once the condition holds;
		// 5000 gives 50 pumps, and anything under 100 gives none and only the final check.
		for (long i = 0; i < ms / 100 && !condition.getAsBoolean(); i++)
			device.pump(100);
		assertTrue("waited too long", condition.getAsBoolean());
	}

	protected void waitFor(BooleanSupplier condition) {
		waitFor(condition, 10000);
	}

	protected static void deleteTree(File f) {
		// listFiles is null for a plain file or a missing path, which ends the recursion, and
		// children go first because a non-empty folder will not delete.
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				deleteTree(c);
		f.delete();
	}
}
