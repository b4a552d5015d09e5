/*
 * Exercises the download queue and the install step. It covers a free download from the shop list,
 * books installing in turn, the messages for a missing archive and a refused request, a corrupt
 * archive, and a zip entry whose path climbs out of its folder. It also checks the Waiting label
 * and broadcasts that arrive when nothing handles them. Tests that need their own archive register
 * bytes with cdnZip under an id made unique by nanoTime. broadcast sends the app's actions by
 * short name, and zip builds an archive in memory.
 */
package com.mellavia.shop.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.mellavia.shop.model.NarratedBook;
import com.mellavia.shop.model.Product;
import com.mellavia.shop.model.ProductQueue;
import com.mellavia.shop.utils.ProductPaths;
import com.milero.happystudio.R;
import com.milero.mebooks.FlowLayout;
import com.milero.mebooks.MeBooks;

import device.Device;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DownloadTest extends ShopTestCase {

	@Test
	public void freeBookFromTheShopListInstallsOntoTheShelf() throws Exception {
		MeBooks library = start(MeBooks.class, new Intent());
		Device.tap(Device.find("buttonShop"));
		waitFor(() -> shown("ABC of Animals"), "the shop's list");
		// The price button is looked up in the same row as the title, so it is this book's button.
		Button button = (Button) ((View) Device.find("ABC of Animals").getParent()).findViewById(R.id.button_price);
		// Recording starts before the tap, so the 100% label shown during the download is caught.
		List<String> rowTexts = texts(button);

		Device.tap(button);
		waitFor(() -> "Read".contentEquals(button.getText()), "Read");
		device.back();
		device.pump(500);

		// The download progress must reach 100% before the button turns to Read.
		assertTrue(rowTexts.toString(), rowTexts.contains("100%") && rowTexts.indexOf("100%") < rowTexts.indexOf("Read"));
		FlowLayout shelf = (FlowLayout) library.findViewById(R.id.flowLayout);
		assertEquals(1, shelf.getChildCount());
		assertTrue(shown("abc_of_animals_and_mb"));
	}

	@Test
	public void queuedBooksInstallOneAfterAnother() throws Exception {
		ProductListFragment list = openShopList();
		Product abc = list.adapter.findBookById("abc_of_animals_and_mb");
		Product crow = list.adapter.findBookById("lonely_crow_mb");

		// The second click comes while the first book is still queued, so both stand in the queue
		// in click order.
		list.onProductClicked(abc);
		list.onProductClicked(crow);

		assertEquals(List.of(abc, crow), ProductQueue.getInstance().getQueue());
		// The head of the queue is flagged new; the book behind it is flagged featured.
		assertTrue(abc.isNew() && !abc.isFeatured());
		assertTrue(crow.isFeatured() && !crow.isNew());
		waitFor(() -> !ProductQueue.getInstance().hasItems(), "the queue done");
		assertTrue(abc.isLocked() && crow.isLocked());
		assertTrue(new File(ProductPaths.productsDir + "lonely_crow_mb/content/lonely_crow_mb_page00.jpg").exists());
	}

	@Test
	public void missingZipIsNotAvailableAndTheNextDownloadStillInstalls() throws Exception {
		// A fresh id under which no archive was registered.
		openOwnedItem("missing_" + System.nanoTime());
		Device.tap(actionButton());
		waitFor(() -> shown("Oops! This book is not available at the moment. Please try again later or contact us at support@storefront.example"), "the message");
		assertEquals("Download", actionButton().getText().toString());
		// The failed download also leaves the queue.
		assertFalse(ProductQueue.getInstance().hasItems());
		device.back();
		device.back();
		device.pump(300);

		// The next download still installs, so the failure left no stuck entry in the queue.
		openOwnedItem("lonely_crow_mb");
		Device.tap(actionButton());
		waitForButton("Read");
	}

	@Test
	public void refusedRequestShowsTheDownloadError() throws Exception {
		// the CDN answers 400 to a path with a space
		openOwnedItem("bad id_" + System.nanoTime());
		Device.tap(actionButton());

		waitFor(() -> shown("Oops! There was a download error. Please try again."), "the message");
		assertEquals("Download", actionButton().getText().toString());
		assertFalse(ProductQueue.getInstance().hasItems());
	}

	@Test
	public void corruptZipInstallsNothing() throws Exception {
		String id = "corrupt_" + System.nanoTime();
		// Bytes that are not a zip, served as this product's archive.
		cdnZip(id, "this is not a zip".getBytes());
		openOwnedItem(id);
		Device.tap(actionButton());

		waitFor(() -> !ProductQueue.getInstance().hasItems(), "the queue done");
		// fetched and kept, nothing unpacked
		assertTrue(new File(ProductPaths.productsDir + id + "/" + id + ".zip").exists());
		assertFalse(new File(ProductPaths.productsDir + id + "/content").exists());
	}

	@Test
	public void zipEntryClimbingOutOfTheFolderIsSkipped() throws Exception {
		String id = "climb_" + System.nanoTime();
		// The first entry is an ordinary page. The second climbs two folders up, which would put
		// it beside the product folders.
		cdnZip(id, zip(id + "/" + id + "_page00.jpg", id + "/../../" + id + "_escaped.txt"));
		openOwnedItem(id);
		Device.tap(actionButton());

		waitForButton("Read");
		assertTrue(new File(ProductPaths.productsDir + id + "/content/" + id + "_page00.jpg").exists());
		assertFalse(new File(ProductPaths.productsDir + id + "_escaped.txt").exists());
	}

	@Test
	public void bookQueuedBehindAnotherShowsWaitingOnItsItemScreen() {
		// Two books enqueued in order, so the second one is waiting behind the first.
		for (String id : new String[] {"abc_of_animals_and_mb", "three_little_kites_mb"}) {
			NarratedBook book = new NarratedBook();
			book.setProductId(id);
			ProductQueue.getInstance().enqueue(book);
		}
		openItem("three_little_kites_mb");

		waitFor(() -> shown("Ada Fenwick"), "the item");
		assertEquals("Waiting", actionButton().getText().toString());
	}

	@Test
	public void downloadBroadcastsBeforeTheListLoadsOrAfterTheQueueEmptiesChangeNothing() {
		// an unknown collection never loads, so its list has no adapter
		start(CollectionDetailListActivity.class, new Intent().putExtra("com.mellavia.shop.main.COLLECTION_ID", "no_such_collection"));
		NarratedBook book = new NarratedBook();
		book.setProductId("lonely_crow_mb");
		// The book is enqueued only after the list opened, so only the broadcasts below can take
		// it off the queue.
		ProductQueue.getInstance().enqueue(book);
		broadcast("DOWNLOAD_COMPLETE", "UNZIP_COMPLETE");
		// The completion broadcasts still take the book off the queue, even though no list adapter
		// is there to update.
		assertFalse(ProductQueue.getInstance().hasItems());

		openOwnedItem("lonely_crow_mb");
		// The queue is already empty, so the progress and completion broadcasts leave the button
		// as it was.
		broadcast("PROGRESO", "DOWNLOAD_COMPLETE", "UNZIP_COMPLETE");
		assertEquals("Download", actionButton().getText().toString());
	}

	void broadcast(String... actions) {
		for (String action : actions) {
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.mellavia.mebooks.intent.action." + action));
			// Lets the receivers run before the next action is sent.
			device.pump(100);
		}
	}

	/**
	 * Each entry holds its own name as content. The try block closes the stream, which writes the
	 * zip's end records before the bytes are taken.
	 */
	static byte[] zip(String... names) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (String name : names) {
				zip.putNextEntry(new ZipEntry(name));
				zip.write(name.getBytes());
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}
}
