package com.milero.mebooks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.mellavia.shop.model.DownloadedProduct;
import com.mellavia.shop.utils.ProductPaths;
import com.mellavia.shop.utils.ShopUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Finds the installed books and comics under ProductPaths and puts a cover for each on the
 * library's shelf; a tap opens it. The same products become the app's installed products.
 */
public class BookLoadTask extends AsyncTask<Void, Void, Void> {

	final MeBooks meBooks;
	final int coverSize;
	final ArrayList<String> books = new ArrayList<String>();
	final ArrayList<String> comics = new ArrayList<String>();
	/**
	 * Filled on the background thread and read in onPostExecute, which AsyncTask runs after it.
	 */
	final HashMap<String, Bitmap> covers = new HashMap<String, Bitmap>();

	public BookLoadTask(MeBooks meBooks) {
		this.meBooks = meBooks;
		// 150 dp in pixels: the side of each square cover, and the height covers are sampled
		// toward.
		coverSize = (int) ShopUtils.dpToPx(150f, meBooks);
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Books are scanned first, then comics; the shelf keeps this order.
		scan("Picture Books", books);
		scan("Comics", comics);
		return null;
	}

	private void scan(String category, ArrayList<String> ids) {
		File[] folders = new File(ProductPaths.getDirectoryFor(category)).listFiles();
		// Nothing installed yet
		if (folders == null)
			return;
		// Sorted by folder name, so the shelf order stays the same from one scan to the next.
		Arrays.sort(folders);

		for (File folder : folders) {
			String[] files = new File(folder, "content").list();
			// Only an unzipped product has a content folder; the comics folder has none.
			if (files == null)
				continue;
			// The folder name is the product id.
			ids.add(folder.getName());

			// The cover is the first page image: "<name>_page00.jpg" for a book.
			Arrays.sort(files);
			for (String file : files) {
				// The first matching name in sort order is the cover; a product with none gets a
				// null bitmap.
				if (file.contains("_page") && file.endsWith(".jpg")) {
					covers.put(folder.getName(), decodeCover(new File(folder, "content/" + file).getPath()));
					break;
				}
			}
		}
	}

	/**
	 * Reads the bounds first, then decodes the image sampled down. For example, a 3000 px tall
	 * page with 450 px covers gives 6, which BitmapFactory rounds down to 4.
	 */
	private Bitmap decodeCover(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// Decoded near the cover size rather than the page size
		options.inSampleSize = Math.max(1, options.outHeight / coverSize);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	@Override
	protected void onPostExecute(Void result) {
		ArrayList<DownloadedProduct> installed = new ArrayList<DownloadedProduct>();
		// Cleared so that running the task again does not add the covers twice.
		meBooks.flowLayout.removeAllViews();

		for (String id : books) {
			installed.add(new DownloadedProduct(id, "Picture Books"));
			addCover(id, false);
		}
		for (String id : comics) {
			installed.add(new DownloadedProduct(id, "Comics"));
			addCover(id, true);
		}

		// Replaced only once the whole shelf is built, on the main thread.
		AppManager.getInstance().downloadedProducts = installed;
	}

	private void addCover(final String productId, final boolean isComic) {
		FrameLayout item = new FrameLayout(meBooks);
		// For example, a 450 px cover gets 30 px of padding on each side.
		int padding = coverSize / 15;
		item.setPadding(padding, padding, padding, padding);

		final ImageView cover = new ImageView(meBooks);
		// Null for a product without a page image: the cover stays empty but can still be tapped.
		cover.setImageBitmap(covers.get(productId));
		cover.setContentDescription(productId);
		item.addView(cover, new FrameLayout.LayoutParams(coverSize, coverSize));

		final ProgressBar progressBar = new ProgressBar(meBooks);
		progressBar.setVisibility(View.INVISIBLE);
		item.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		cover.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Darkened, with a spinner, until MeBooks.onPause clears them
				cover.setColorFilter(Color.argb(128, 0, 0, 0));
				progressBar.setVisibility(View.VISIBLE);
				// Kept on MeBooks so that onPause can find this cover and its spinner.
				meBooks.loadingImage = cover;
				meBooks.progressBar = progressBar;

				if (isComic)
					meBooks.openComic(productId);
				else
					meBooks.openBook(productId);
			}
		});

		meBooks.flowLayout.addView(item);
	}
}
