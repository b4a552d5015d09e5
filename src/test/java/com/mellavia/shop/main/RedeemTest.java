/*
 * Redeems codes through the price button's dialog against Codes_01 rows in the Parse backend.
 * newCode saves a row with a code made unique by nanoTime, optionally already bound to a product
 * with a redeem count, and code reads a row back by its code. The tests cover a fresh code that
 * gets bound to the book and downloads it, an unknown code, and codes refused because another book
 * holds them or they are used up.
 */
package com.mellavia.shop.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.mellavia.shop.model.ProductQueue;
import com.mellavia.shop.utils.ProductPaths;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import device.Device;

import org.junit.Test;

import java.io.File;

public class RedeemTest extends ShopTestCase {

	@Test
	public void freshCodeIsBoundToTheBookAndDownloadsIt() throws Exception {
		// A null product leaves the row with only its code, which makes it a fresh code.
		String code = newCode(null, 0);
		openItem("moon_and_the_mouse_mb");
		waitForButton("$2.99");

		redeem(code);
		waitForButton("Read");

		// The count is saved after the download, so it is polled.
		waitFor(() -> code(code).getInt("RedeemCount") == 1, "the count saved");
		assertEquals("moon_and_the_mouse_mb", code(code).getString("ProductID"));
		assertTrue(new File(ProductPaths.productsDir + "moon_and_the_mouse_mb/content").isDirectory());
	}

	@Test
	public void unknownCodeDoesNotExist() throws Exception {
		openItem("moon_and_the_mouse_mb");
		waitForButton("$2.99");

		redeem("NO-SUCH-" + System.nanoTime());
		// A refusal changes nothing that could be waited for, so a fixed pump is used instead.
		device.pump(1000);

		assertTrue(shown("Code does not exist"));
		assertFalse(ProductQueue.getInstance().hasItems());
	}

	@Test
	public void usedUpCodeOrOtherBooksCodeHasAlreadyBeenRedeemed() throws Exception {
		String otherBooks = newCode("three_little_kites_mb", 1);
		openItem("moon_and_the_mouse_mb");
		waitForButton("$2.99");

		redeem(otherBooks);
		waitFor(() -> shown("Code has already been redeemed"), "the other book's code refused");
		device.back();
		device.pump(100);
		// the seeded code, redeemed three times for this book
		redeem("HAPPY-USED-0001");
		waitFor(() -> shown("Code has already been redeemed"), "the used-up code refused");

		// The refused code's row keeps its count and its product.
		assertEquals(1, code(otherBooks).getInt("RedeemCount"));
		assertEquals("three_little_kites_mb", code(otherBooks).getString("ProductID"));
		assertFalse(ProductQueue.getInstance().hasItems());
	}

	/** The price button's dialog: the code typed, then Redeem. */
	void redeem(String code) throws Exception {
		Device.tap(actionButton());
		device.pump(100);
		((TextView) Device.find("codeInput")).setText(code);
		Device.tap(Device.find("Redeem code"));
	}

	static String newCode(String productId, int redeemCount) throws ParseException {
		String code = "TEST-" + System.nanoTime();
		ParseObject row = new ParseObject("Codes_01");
		row.put("Code", code);
		// Without a product the row gets no ProductID and no RedeemCount.
		if (productId != null) {
			row.put("ProductID", productId);
			row.put("RedeemCount", redeemCount);
		}
		row.save();
		return code;
	}

	static ParseObject code(String code) {
		try {
			// ParseException is rethrown unchecked so that waitFor lambdas can call code directly.
			return ParseQuery.getQuery("Codes_01").whereEqualTo("Code", code).getFirst();
		} catch (ParseException e) {
			throw new IllegalStateException(e);
		}
	}
}
