package com.mellavia.reader.state;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The page each book was left open at, kept by book name (the product id) in the shared
 * preferences.
 */
public class SettingsStore {

	private final SharedPreferences preferences;

	public SettingsStore(Context context) {
		preferences = context.getSharedPreferences("SettingsStore", Context.MODE_PRIVATE);
	}

	public int getPageIndex(String name) {
		// A book never saved reads as page 0, the same as one saved at page 0.
		return preferences.getInt(name, 0);
	}

	public void setPageIndex(String name, int pageIndex) {
		// apply() makes the value readable at once and writes it to disk in the background.
		preferences.edit().putInt(name, pageIndex).apply();
	}

	/**
	 * Removing a name that was never saved does nothing.
	 */
	public void removeProduct(String productId) {
		preferences.edit().remove(productId).apply();
	}
}
