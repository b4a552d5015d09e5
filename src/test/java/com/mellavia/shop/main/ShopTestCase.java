package com.mellavia.shop.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.TextView;

import com.mellavia.shop.model.NarratedBook;
import com.milero.happystudio.R;
import com.milero.mebooks.AppTestCase;

import device.Device;

import org.junit.After;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The shop on the seeded backend and the CDN stand-in. */
public abstract class ShopTestCase extends AppTestCase {

	// the folder the CDN stand-in serves its zips from
	static final File CDN = new File("stubs/server/run/cdn");

	final List<File> cdnFiles = new ArrayList<>();

	@After
	public void cleanUp() {
		for (File f : cdnFiles) f.delete();
	}

	ItemDetailActivity openItem(String productId) {
		return start(ItemDetailActivity.class, new Intent().putExtra("com.mellavia.shop.main.ITEM_ID", productId));
	}

	/** The shop's list of picture books, loaded. */
	ProductListFragment openShopList() {
		ShopActivity shop = start(ShopActivity.class, new Intent());
		waitFor(() -> shown("ABC of Animals"), "the shop's list");
		return (ProductListFragment) shop.getSupportFragmentManager().findFragmentById(R.id.frame_container);
	}

	/** The item screen of a book the account owns (the Download button), as a list row opens it. */
	ItemDetailActivity openOwnedItem(String productId) {
		NarratedBook book = new NarratedBook();
		book.setProductId(productId);
		book.setTitle(productId);
		book.setPreviewable(true);
		return start(ItemDetailActivity.class, new Intent().putExtra("com.mellavia.shop.main.SELECTED_ITEM", book));
	}

	/** Puts a zip on the CDN stand-in for this product id; it goes when the test ends. */
	void cdnZip(String id, byte[] data) throws IOException {
		File file = new File(CDN, id + ".zip");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
		cdnFiles.add(file);
	}

	Button actionButton() {
		return (Button) top().findViewById(R.id.boton_precio);
	}

	/** Every text the view is given from now on. */
	static List<String> texts(TextView view) {
		List<String> texts = new ArrayList<>();
		view.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s) {
				texts.add(s.toString());
			}
		});
		return texts;
	}

	/** Whether a view with this id name or text is on screen. */
	static boolean shown(String key) {
		try {
			Device.find(key);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Runs the device until the item screen's button shows this text. */
	void waitForButton(String text) {
		waitFor(() -> text.contentEquals(actionButton().getText()), "button " + text);
		assertEquals(text, actionButton().getText().toString());
	}

	void waitFor(BooleanSupplier condition, String what) {
		for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
			device.pump(100);
		}
		assertTrue("waited for " + what, condition.getAsBoolean());
	}
}
