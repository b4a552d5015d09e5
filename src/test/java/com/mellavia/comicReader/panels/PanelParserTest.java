/*
 * Builds a three-page plist by hand and checks that PanelParser returns one panel list per page,
 * in document order, with each panel's four fields read back.
 */
package com.mellavia.comicReader.panels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.milero.mebooks.AppTestCase;

import org.junit.Test;

import java.util.ArrayList;

public class PanelParserTest extends AppTestCase {

	static String panel(double x, double y, double width, double height) {
		// The keys are written in alphabetical order. Each value is the double's Java text, so 0
		// becomes 0.0 and 0.55 stays 0.55.
		return "<dict><key>height</key><real>" + height + "</real><key>width</key><real>" + width
				+ "</real><key>x</key><real>" + x + "</real><key>y</key><real>" + y + "</real></dict>";
	}

	@Test
	public void pagesAndTheirPanelsKeepTheirOrderAndAnEmptyPageKeepsItsPlace() {
		String plist = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict><key>Pages</key><array>"
				+ "<dict><key>Panels</key><array>" + panel(0.05, 0.1, 0.4, 0.3) + panel(0.55, 0.6, 0.4, 0.35) + "</array></dict>"
				+ "<dict><key>Panels</key><array/></dict>"
				+ "<dict><key>Panels</key><array>" + panel(0, 0, 1, 1) + "</array></dict>"
				+ "</array></dict></plist>";

		ArrayList<ArrayList<Panel>> pages = new PanelParser().parsePanels(plist);

		assertEquals(3, pages.size());
		assertEquals(2, pages.get(0).size());
		Panel second = pages.get(0).get(1);
		// A zero delta requires the parsed value to equal the float literal exactly. The x and y
		// values come back as left and top.
		assertEquals(0.55f, second.getLeft(), 0);
		assertEquals(0.6f, second.getTop(), 0);
		assertEquals(0.4f, second.getWidth(), 0);
		assertEquals(0.35f, second.getHeight(), 0);
		assertTrue(pages.get(1).isEmpty());
		assertEquals(1f, pages.get(2).get(0).getWidth(), 0);
	}
}
