package com.mellavia.reader.curl;

import static org.junit.Assert.assertEquals;

import com.mellavia.reader.model.Hotspot;

import org.junit.Test;

/** The page turn limits and the hotspot hit test of the curl view. */
public class CurlViewTest extends BookTestCase {

	@Test
	public void turnsStopBeforeTheCoverSpreadAndAfterTheLastPage() throws Exception {
		CurlActivity reader = installAndOpen();

		// Turning back on the cover spread stays at 0.
		turn(reader, false);
		assertEquals(0, reader.curlView.getCurrentIndex());
		for (int i = 0; i < 4; i++)
			turn(reader, true);
		// Three sheets for the cover and four pages: the last spread is the back of the third
		assertEquals(3, reader.curlView.getCurrentIndex());
		// Three back turns from spread 3 reach 0, with spread 1 going to the cover spread.
		for (int i = 0; i < 3; i++)
			turn(reader, false);
		// Spread 1 turns back to the cover spread too
		assertEquals(0, reader.curlView.getCurrentIndex());
	}

	@Test
	public void hotspotHitTestTakesViewPixelsOrPageFractions() throws Exception {
		CurlActivity reader = installAndOpen();
		turn(reader, true);
		CurlView view = reader.curlView;

		// Page 1 of the plist, the right page of spread 1: its outline in view pixels
		assertEquals(0, view.hotspotIndexAt(350, 200));
		// (350, 350) lies below the outline's points.
		assertEquals(-1, view.hotspotIndexAt(350, 350));

		// Values below 2 are fractions of the page: on the left page, of its half of the view
		Hotspot h = new Hotspot();
		h.setPoints(points(0.2f, 0.2f, 0.8f, 0.2f, 0.8f, 0.8f, 0.2f, 0.8f));
		app().getInstalledBook().getPages().get(1).getHotspots().add(h);
		// A quarter of the width is the middle of the left page's half, and half the height is its
		// middle. Both fall inside 0.2 to 0.8.
		int x = view.getWidth() / 4, y = view.getHeight() / 2;
		// The added hotspot is index 1, after the page's own hotspot at 0.
		assertEquals(1, view.hotspotIndexAt(x, y));
		// Five pixels above the bottom is past 0.8 of the page's height.
		assertEquals(-1, view.hotspotIndexAt(x, view.getHeight() - 5));
	}
}
