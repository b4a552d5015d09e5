/*
 * Handles a delete request from a queued intent. It removes the product's folder under its type
 * directory, drops the product from the in-memory downloaded list and from the settings store, and
 * then broadcasts DELETE_COMPLETE with the product id.
 */
package com.mellavia.shop.services;

import android.app.IntentService;
import android.content.Intent;

import com.mellavia.shop.model.DownloadedProduct;
import com.mellavia.shop.utils.ProductPaths;
import com.milero.mebooks.AppManager;

import java.io.File;
import java.util.ArrayList;

public class DeleteBookService extends IntentService {

	public DeleteBookService() {
		super("DeleteBookService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String productoId = intent.getStringExtra("PRODUCT_ID");
		String productType = intent.getStringExtra("PRODUCT_TYPE");

		this.deleteBook(productoId, productType);		

		// The settings entry is removed and the broadcast is sent whether or not the folder
		// existed.
		AppManager.getInstance().getSettingsStore().removeProduct(productoId);

		Intent backIntent = new Intent();
		backIntent.putExtra("productIdDeleted", productoId);
		backIntent.setAction("com.mellavia.mebooks.intent.action.DELETE_COMPLETE");
		this.sendBroadcast(backIntent);		

	}

	public void deleteBook(String productoId, String productType){
		String productDireccory = ProductPaths.getDirectoryFor(productType);

		// The id is appended without a separator, so the directory string has to end with one.
		File book = new File(productDireccory + productoId);

		if (book.exists()) {
			deleteRecursively(book);

			ArrayList<DownloadedProduct> downloadedProducts = AppManager.getInstance().downloadedProducts;
			for (int i = 0; i < downloadedProducts.size(); i++) {
				// The product id is matched without regard to case.
				if (downloadedProducts.get(i).getProductId().equalsIgnoreCase(productoId)) {
					AppManager.getInstance().downloadedProducts.remove(i);
				}
			}
		}
	}
	/**
	 * Borrar recursivamente un arbol de directorios y ficheros
	 * @param directory Directorio que se desea borrar
	 */
	public static void deleteRecursively(File directory) {
		if (directory.isDirectory()) {
			String[] children = directory.list();
			for (int i = 0; i < children.length; i++) {
				File subdir = new File(directory, children[i]);
				if (subdir.isDirectory()) {
					deleteRecursively(subdir);
					subdir.delete();
				} else {
					subdir.delete();
				}
			}
			// The folder itself is deleted last because File.delete only removes an empty
			// directory.
			directory.delete();
		}
	}

}
