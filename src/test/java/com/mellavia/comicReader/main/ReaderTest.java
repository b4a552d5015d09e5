package com.mellavia.comicReader.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.google.gson.Gson;
import com.mellavia.reader.model.BookInstalled;
import com.mellavia.reader.model.Hotspot;
import com.milero.happystudio.R;

import device.Device;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.FileOutputStream;
import java.io.FileReader;

/** The comic reader's jobs, from the library shelf with the seeded comic downloaded. */
public class ReaderTest extends ComicTestCase {

	/**
	 * Read back from disk, so the checks cover what was written, not what is in memory.
	 */
	BookInstalled saved() throws Exception {
		try (FileReader in = new FileReader(content(COMIC + ".json"))) {
			return new Gson().fromJson(in, BookInstalled.class);
		}
	}

	@Test
	public void c1OpensTheComicAndPagesThroughItToTheFirstAgain() throws Exception {
		Reader reader = installAndOpen();

		// The seeded comic has three pages, the first with two panels.
		assertEquals(3, reader.getPageCount());
		assertEquals(COMIC, app().getComic().getName());
		assertEquals(content(COMIC + ".json").getPath(), app().getComicDataPath());
		Page page = shown(reader);
		assertEquals(2, page.panels.size());
		assertNotNull(page.zoomImage.getDrawable());
		// In portrait a page shows one half at a time: a fling shows the other half, the next turns
		assertEquals(page.zoomWidth / 2, page.zoomImage.getX(), 1);
		turn(reader, true);
		assertEquals(0, reader.getCurrentPage());
		assertEquals(-page.zoomWidth / 2, page.zoomImage.getX(), 1);
		turn(reader, true);
		assertEquals(1, reader.getCurrentPage());
		turn(reader, true);
		// Two turns per page: the second half, then the next page.
		turn(reader, true);
		assertEquals(2, reader.getCurrentPage());
		// A page loaded once the page size is known starts on its first half too
		page = shown(reader);
		assertEquals(page.zoomWidth / 2, page.zoomImage.getX(), 1);

		// The last page's second half, then a forward turn wraps to page 0.
		turn(reader, true);
		turn(reader, true);
		assertEquals(0, reader.getCurrentPage());
	}

	@Test
	public void c1ALargePageIsSampledAndAPageLoadingWhenTheReaderStopsShowsWhenItStarts() throws Exception {
		install();
		// A 2000 by 3000 page, saved as both the page and its small version.
		Bitmap large = Bitmap.createBitmap(2000, 3000, Bitmap.Config.RGB_565);
		for (String name : new String[] {"_page1.jpg", "_page1small.jpg"})
			try (FileOutputStream out = new FileOutputStream(content(COMIC + name))) {
				large.compress(Bitmap.CompressFormat.JPEG, 80, out);
			}
		tapCover();
		waitFor(() -> shown((Reader) top()).zoomImage.getDrawable() != null);
		// The 2000 px wide page comes back 1000 wide, at half size.
		assertEquals(1000, ((BitmapDrawable) shown((Reader) top()).zoomImage.getDrawable()).getBitmap().getWidth());
		// Rotating recreates the reader, so top() is read again.
		RuntimeEnvironment.setQualifiers("+land");
		device.activities.peek().configurationChange().visible();
		waitFor(() -> shown((Reader) top()).pageImage.getDrawable() != null);
		Reader reader = (Reader) top();
		assertEquals(1000, ((BitmapDrawable) shown(reader).pageImage.getDrawable()).getBitmap().getWidth());

		// The last page is made on the swipe to the second; its loads wait while the reader stops
		PausedExecutorService loads = new PausedExecutorService();
		// Background loads wait in this executor until runAll.
		ShadowPausedAsyncTask.overrideExecutor(loads);
		fling(reader, true);
		device.activities.peek().pause().stop();
		// Loads that finish while the reader is stopped must still show after it restarts.
		loads.runAll();
		device.activities.peek().restart().resume();
		loads.runAll();
		fling(reader, true);
		assertEquals(2, reader.getCurrentPage());
		assertNotNull(shown(reader).pageImage.getDrawable());
		assertNotNull(shown(reader).zoomImage.getDrawable());
	}

	@Test
	public void c2PortraitZoomsPanelByPanelAcrossPagesAndOut() throws Exception {
		Reader reader = installAndOpen();
		Page page = shown(reader);

		// (160, 360) falls in the first page's second panel, index 1.
		doubleTap(reader, 160, 360);
		assertTrue(app().isPendingUpdate());
		assertEquals(1, app().getSelectedPanel());
		assertEquals(View.INVISIBLE, page.panelViews.get(1).getVisibility());
		// The masks close in around the panel from both sides
		assertTrue(page.maskUp.getY() + page.maskUp.getHeight() > 0);
		assertTrue(page.maskUp.getY() + page.maskUp.getHeight() < page.maskDown.getY());
		assertTrue(page.maskDown.getY() < page.screenHeight);

		// Past its last panel, to the next page's first; back, to this page's last
		fling(reader, true);
		assertEquals(1, reader.getCurrentPage());
		assertEquals(0, app().getSelectedPanel());
		assertTrue(app().isPendingUpdate());
		fling(reader, false);
		assertEquals(0, reader.getCurrentPage());
		assertEquals(1, app().getSelectedPanel());

		// A double tap while zoomed zooms out and shows the panel again.
		doubleTap(reader, 160, 235);
		assertFalse(app().isPendingUpdate());
		assertEquals(View.VISIBLE, page.panelViews.get(1).getVisibility());
		// Zoomed out, the top mask lies entirely above the screen.
		assertTrue(page.maskUp.getY() + page.maskUp.getHeight() <= 0);
	}

	@Test
	@Config(qualifiers = "land")
	public void c2LandscapeZoomsPanelByPanelAndOutPastTheLast() throws Exception {
		Reader reader = installAndOpen();
		Page page = shown(reader);

		// (235, 90) hits panel 0 in landscape.
		doubleTap(reader, 235, 90);
		assertTrue(app().isPendingUpdate());
		assertEquals(0, app().getSelectedPanel());
		assertEquals(View.VISIBLE, page.zoomImage.getVisibility());
		assertEquals(View.INVISIBLE, page.pageImage.getVisibility());
		fling(reader, true);
		assertEquals(1, app().getSelectedPanel());
		assertTrue(page.maskLeft.getX() + page.maskLeft.getWidth() > 0);

		// Past the last panel the zoom ends on the same page instead of turning it.
		fling(reader, true);
		assertFalse(app().isPendingUpdate());
		assertEquals(View.VISIBLE, page.pageImage.getVisibility());
		assertEquals(0, reader.getCurrentPage());
		// Paging is on again: the next swipe turns the page
		fling(reader, true);
		assertEquals(1, reader.getCurrentPage());
	}

	@Test
	@Config(qualifiers = "land")
	public void c3TapShowsAndHidesTheIndexAndAThumbnailJumpsToItsPage() throws Exception {
		Reader reader = installAndOpen();

		Device.tap(shown(reader).pageImage);
		// 700 ms for the index to show or hide.
		idle(700);
		assertTrue(reader.indexVisible);
		Device.tap(shown(reader).pageImage);
		idle(700);
		assertFalse(reader.indexVisible);
		assertEquals(View.INVISIBLE, reader.indexLayout.getVisibility());

		Device.tap(shown(reader).pageImage);
		idle(700);
		// Two pages on (the list scrolled down to it): the page comes into place and shows
		((ListView) reader.findViewById(R.id.thumbnailList)).setSelection(2);
		idle(100);
		// Thumbnails are labelled from 1, so "3" is page index 2.
		Device.tap(Device.find("3"));
		frames(reader, 15);
		assertEquals(2, reader.getCurrentPage());
		// Fully opaque: the page has finished coming into view.
		assertEquals(1, shown(reader).getView().getAlpha(), 0);
		assertFalse(reader.indexVisible);
	}

	@Test
	public void c4HotspotsPlayRecordAndDeleteAndAreSavedToTheJson() throws Exception {
		Reader reader = installAndOpen();
		View hotspots = hotspots(reader);
		assertTrue(hotspots.isShown());

		// The seeded hotspot plays its narration
		Device.tap(hotspots);
		idle(350);
		// A playing narration adds its page state to the shared reader pages.
		assertTrue(app().getReaderPages().get(0).getAudio().isPlaying());
		idle(1000);

		// A round outline above it is a new hotspot; a long press in it records into it
		float[] circle = new float[2 * 25];
		// 25 points 15 degrees apart with radius 40 around (160, 47); the 25th, at 360 degrees,
		// closes the circle.
		for (int i = 0; i < 25; i++) {
			circle[2 * i] = 160 + 40 * (float) Math.cos(i * Math.PI / 12);
			circle[2 * i + 1] = 47 + 40 * (float) Math.sin(i * Math.PI / 12);
		}
		touch(hotspots, circle);
		// The outline becomes a second hotspot on page 0.
		assertEquals(2, app().getComic().getPages().get(0).getHotspots().size());
		long t = SystemClock.uptimeMillis();
		// (held past the long press and its record cue)
		hotspots.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 47, 0));
		idle(1000);
		hotspots.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 160, 47, 0));
		// The new hotspot, index 1 on page 0, is recorded as "0_1".
		assertEquals("0_1", app().getComic().getPages().get(0).getHotspots().get(1).getAudioFile());

		// A double tap selects the seeded one, a drag down from it deletes it
		Device.doubleTap(hotspots, 160, 235);
		idle(100);
		// A 115 px drag down from (160, 235) deletes the selected hotspot.
		touch(hotspots, 160, 235, 160, 270, 160, 310, 160, 350);
		assertEquals(1, app().getComic().getPages().get(0).getHotspots().size());

		// Leaving hotspot mode writes the json; the pump lets the write finish.
		Device.tap(Device.find("Hotspots"));
		device.pump(500);
		// The seeded hotspot is gone, so the one kept is the new one with its recording. Its x of
		// 200 is the circle's first point, 160 + 40; a zoomWidth of 320 would make it 0.3125.
		Hotspot kept = saved().getPages().get(0).getHotspots().get(0);
		assertEquals(1, saved().getPages().get(0).getHotspots().size());
		assertEquals("0_1", kept.getAudioFile());
		// Points are kept as fractions of the page's two halves side by side
		assertEquals(200f / (2 * shown(reader).zoomWidth), kept.getPoints().get(0).getX(), 0.001);
	}

	@Test
	public void c4HighlightsClearWhenANarrationEndsAndASelectionKeepsItsSize() throws Exception {
		Reader reader = installAndOpen();
		View hotspots = hotspots(reader);

		// Two narrations at once: the end of the first clears both highlights
		Device.tap(hotspots);
		idle(350);
		Device.tap(hotspots);
		idle(350);
		// Each tap plays and adds one page state.
		assertEquals(2, app().getReaderPages().size());
		// (a double tap beside it meanwhile selects nothing)
		Device.doubleTap(hotspots, 300, 800);
		idle(700);
		assertTrue(app().getReaderPages().isEmpty());

		// Selected and drawn on: a drag from just above it does not delete it
		Device.doubleTap(hotspots, 160, 235);
		frames(reader, 2);
		touch(hotspots, 160, 80, 160, 120, 160, 160, 160, 200);
		assertEquals(1, app().getComic().getPages().get(0).getHotspots().size());
		// Let go and drawn on: a tap just inside its left edge plays it
		touch(hotspots, 300, 800, 300, 800);
		idle(350);
		frames(reader, 2);
		touch(hotspots, 100, 329, 100, 329);
		idle(350);
		assertEquals(1, app().getReaderPages().size());
	}

	@Test
	public void panelStepsStopAtTheComicsEndsByZoomingOut() throws Exception {
		Reader reader = installAndOpen();

		// Back from the first panel of the first page
		doubleTap(reader, 160, 100);
		assertEquals(0, app().getSelectedPanel());
		// Backward from panel 0 of page 0 zooms out and stays put.
		fling(reader, false);
		assertFalse(app().isPendingUpdate());
		assertEquals(0, reader.getCurrentPage());

		// On from the last panel of the last page: no wrap while zoomed
		for (int i = 0; i < 4; i++)
			turn(reader, true);
		assertEquals(2, reader.getCurrentPage());
		doubleTap(reader, 160, 360);
		assertEquals(1, app().getSelectedPanel());
		fling(reader, true);
		assertFalse(app().isPendingUpdate());
		assertEquals(2, reader.getCurrentPage());
	}

	@Test
	@Config(qualifiers = "land")
	public void aForwardSwipeOnTheLastPageWrapsToTheFirstABackwardOneDoesNot() throws Exception {
		Reader reader = installAndOpen();
		// In landscape each fling turns a whole page.
		fling(reader, true);
		fling(reader, true);
		assertEquals(2, reader.getCurrentPage());

		// Backward from the last page goes back one page.
		fling(reader, false);
		assertEquals(1, reader.getCurrentPage());
		// Forward from page 1, then from page 2, which wraps to page 0.
		fling(reader, true);
		fling(reader, true);
		assertEquals(0, reader.getCurrentPage());
	}

	@Test
	public void withoutItsJsonTheComicOpensFromThePlistWithoutItsPlistNot() throws Exception {
		install();
		// Without the json, the comic is built from the plist alone.
		assertTrue(content(COMIC + ".json").delete());
		Reader reader = (Reader) tapCover();

		assertEquals(3, app().getComic().getPages().size());
		// Names count from 1: index 2 is _page3.
		assertEquals(COMIC + "_page3.jpg", app().getComic().getPages().get(2).getName());
		assertTrue(app().getComic().getPages().get(0).getHotspots().isEmpty());
		assertEquals(2, shown(reader).panels.size());
		reader.finish();
		// Lets the finished reader close before the next tap.
		device.pump(300);

		assertTrue(content(COMIC + ".plist").delete());
		// Without the plist the load fails and no Reader starts.
		assertFalse(tapCover() instanceof Reader);
	}
}
