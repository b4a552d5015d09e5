/*
 * Installs an owned book, gives it a saved page, and checks its cover on the library shelf. It
 * then deletes the book from the item screen and checks that its folder is gone, its page index is
 * back to 0 and the shelf is empty.
 */
package com.mellavia.shop.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.mellavia.shop.utils.ProductPaths;
import com.milero.happystudio.R;
import com.milero.mebooks.AppManager;
import com.milero.mebooks.FlowLayout;
import com.milero.mebooks.MeBooks;

import device.Device;

import org.junit.Test;

import java.io.File;

public class DeleteTest extends ShopTestCase {

	@Test
	public void deleteRemovesTheFilesThePageAndTheCover() throws Exception {
		MeBooks library = start(MeBooks.class, new Intent());
		// The shelf belongs to the library started first, and it stays reachable after the item
		// screens close.
		FlowLayout shelf = (FlowLayout) library.findViewById(R.id.flowLayout);
		openOwnedItem("lonely_crow_mb");
		Device.tap(actionButton());
		waitForButton("Read");
		// A page index other than 0, so that the reset done by the delete can be seen.
		AppManager.getInstance().getSettingsStore().setPageIndex("lonely_crow_mb", 2);
		device.back();
		waitFor(() -> shelf.getChildCount() == 1, "the cover");

		openItem("lonely_crow_mb");
		waitForButton("Delete");
		Device.tap(actionButton());
		waitForButton("Download");
		device.back();
		// Lets the library refresh its shelf after the item screen closes.
		device.pump(500);

		assertFalse(new File(ProductPaths.productsDir + "lonely_crow_mb").exists());
		assertEquals(0, AppManager.getInstance().getSettingsStore().getPageIndex("lonely_crow_mb"));
		assertEquals(0, shelf.getChildCount());
	}
}
