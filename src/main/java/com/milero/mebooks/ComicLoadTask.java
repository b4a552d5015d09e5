package com.milero.mebooks;

import android.content.Intent;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.mellavia.comicReader.main.Reader;
import com.mellavia.comicReader.panels.PageLayout;
import com.mellavia.comicReader.panels.Panel;
import com.mellavia.comicReader.panels.PanelParser;
import com.mellavia.reader.model.BookInstalled;
import com.mellavia.reader.model.Hotspot;
import com.mellavia.reader.model.Page;
import com.mellavia.shop.utils.ProductPaths;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Scanner;

/**
 * Loads a downloaded comic and opens it in the comic Reader. Its content folder holds the page
 * images, "<id>.plist" with the panels of every page, and "<id>.json" once hotspots have been
 * saved: the comic's data, read back here and written there by WriteToDiskIntent.
 */
public class ComicLoadTask extends AsyncTask<Void, Void, PageLayout> {

	final MeBooks meBooks;
	final String comicId;

	public ComicLoadTask(MeBooks meBooks, String comicId) {
		this.meBooks = meBooks;
		this.comicId = comicId;
	}

	@Override
	protected PageLayout doInBackground(Void... params) {
		AppManager appManager = AppManager.getInstance();
		// The product directory is expected to end with a separator, as the path is joined by
		// plain concatenation.
		String contentPath = ProductPaths.getDirectoryFor("Comics") + comicId + "/content/";

		try {
			// One list of panels per page, in page order
			Scanner scanner = new Scanner(new File(contentPath + comicId + ".plist"), "UTF-8");
			// With the \A delimiter, next() returns the whole file; an empty file throws, which is
			// caught below.
			String plist = scanner.useDelimiter("\\A").next();
			scanner.close();
			ArrayList<ArrayList<Panel>> panels = new PanelParser().parsePanels(plist);

			BookInstalled comic;
			File data = new File(contentPath + comicId + ".json");
			// A saved json takes precedence for pages and hotspots; the plist still supplies the
			// panels.
			if (data.exists()) {
				FileReader reader = new FileReader(data);
				comic = new Gson().fromJson(reader, BookInstalled.class);
				reader.close();
			} else {
				// First reading: every page starts with no hotspots
				comic = new BookInstalled();
				comic.setName(comicId);
				// The page count is the number of panel lists in the plist.
				comic.setPageCount(panels.size());
				comic.setPages(new ArrayList<Page>());
				for (int i = 0; i < panels.size(); i++) {
					Page page = new Page();
					page.setId(i);
					// Names count from 1: page 0 is "<id>_page1.jpg".
					page.setName(comicId + "_page" + (i + 1) + ".jpg");
					page.setHotspots(new ArrayList<Hotspot>());
					comic.getPages().add(page);
				}
			}

			// Shared state is set here, on the background thread, before the Reader starts.
			appManager.setComic(comic);
			// Set even when the json does not exist yet: the comic's data is written to this path.
			appManager.setComicDataPath(data.getPath());
			// Hotspot recordings are made into, and played from, the comic's folder
			appManager.setDownloadPath(contentPath);

			// Put into the Intent as an extra, so PageLayout has to be Serializable or Parcelable.
			return new PageLayout(panels);
		} catch (Exception e) {
			// A missing plist or a bad json ends here, with null.
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(PageLayout layout) {
		// A comic whose files cannot be read does not open
		if (layout != null) {
			Intent intent = new Intent(meBooks, Reader.class);
			intent.putExtra("PAGE_LAYOUT", layout);
			meBooks.startActivity(intent);
		}
	}
}
