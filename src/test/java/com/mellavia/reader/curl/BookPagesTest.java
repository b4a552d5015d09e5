/*
 * Each test replaces part of the downloaded book's content and opens the book from the library
 * shelf. It then inspects the page list the app holds, or the page list it writes back to the
 * .json.
 */
package com.mellavia.reader.curl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.mellavia.reader.model.BookInstalled;
import com.mellavia.reader.model.Hotspot;
import com.mellavia.reader.model.Page;

import org.junit.Test;

import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;

/** How MeBooks.openBook turns a book's .plist, or its .json cache, into pages. */
public class BookPagesTest extends BookTestCase {

	static String hotspot(int page, String name) {
		// Builds a hotspot from three corner points given as {x,y} strings, the page index and
		// file name, and a narration name built from the index.
		return "<dict><key>Points</key><array><string>{100,100}</string><string>{400,100}</string>"
				+ "<string>{400,300}</string></array><key>PageIndex</key><integer>" + page + "</integer>"
				+ "<key>Page</key><string>" + name + "</string><key>PrerecordingFilename</key><string>n" + page + ".mp3</string></dict>";
	}

	@Test
	public void plistGivesTheCoverAndOnePagePerIndexWithPaddedNamesAndEmptyPages() throws Exception {
		install();
		try (FileWriter out = new FileWriter(content(BOOK + ".plist"))) {
			// PageCount is 12, with hotspots for page 3, page 11, page 3 again and page 12.
			out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>"
					+ "<key>Title</key><string>" + BOOK + "</string><key>PageCount</key><integer>12</integer>"
					+ "<key>Hotspots</key><array>" + hotspot(3, BOOK + "_page03.jpg") + hotspot(11, BOOK + "_page11.jpg")
					+ hotspot(3, BOOK + "_page03.jpg") + hotspot(12, BOOK + "_page12.jpg") + "</array></dict></plist>");
		}

		openFromShelf();

		ArrayList<Page> pages = app().getInstalledBook().getPages();
		// The cover, then pages 0 to 11; the hotspot of page 12, past PageCount, is dropped
		assertEquals(13, pages.size());
		// The cover sits at position 0 with id -1, so plist page i lands at position i + 1.
		assertEquals(-1, pages.get(0).getId());
		assertEquals(BOOK + "_page00.jpg", pages.get(0).getName());
		assertEquals(BOOK + "_page07.jpg", pages.get(8).getName());
		assertEquals(BOOK + "_page11.jpg", pages.get(12).getName());
		// Two hotspots of page 3 on one page; an empty page holds one hotspot of one point
		assertEquals(2, pages.get(4).getHotspots().size());
		assertEquals("n3.mp3", pages.get(4).getHotspots().get(0).getAudioFile());
		assertEquals(3, pages.get(4).getHotspots().get(0).getPoints().size());
		// Position 6 holds page 5, which no hotspot names.
		Hotspot empty = pages.get(6).getHotspots().get(0);
		assertEquals(1, pages.get(6).getHotspots().size());
		assertEquals(1, empty.getPoints().size());
		assertNull(empty.getAudioFile());
	}

	@Test
	public void brokenJsonIsDeletedAndThePlistReadAgain() throws Exception {
		install();
		try (FileWriter out = new FileWriter(content(BOOK + ".json"))) {
			// The text is cut off inside the first page object, so the JSON cannot be parsed.
			out.write("{\"name\":\"" + BOOK + "\",\"pages\":[{");
		}

		CurlActivity reader = openFromShelf();

		// With the broken cache, the downloaded plist's five pages are used, and the rewritten
		// .json parses to the same count.
		assertEquals(5, app().getInstalledBook().getPages().size());
		assertEquals(BOOK + "_narration01.mp3", app().getInstalledBook().getPages().get(2).getHotspots().get(0).getAudioFile());
		try (FileReader in = new FileReader(content(BOOK + ".json"))) {
			assertEquals(5, new Gson().fromJson(in, BookInstalled.class).getPages().size());
		}
		// The curl view being shown means the reader opened despite the broken file.
		assertTrue(reader.curlView.isShown());
	}
}
