/*
 * Drives CurlActivity from the library shelf with the seeded book. It checks the results in the
 * shared AppManager state, in the .json written beside the book, in settings, and in the curl
 * view's textures. Two reflection helpers reach private state: one reads the right page's texture
 * from CurlView's mesh, the other reads the MediaPlayer inside a BookAudioPlayer for Robolectric's
 * shadow. Hotspot gestures go to HotspotView as raw touch paths.
 */
package com.mellavia.reader.curl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Path;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.google.gson.Gson;
import com.mellavia.reader.audio.BookAudioPlayer;
import com.mellavia.reader.model.BookInstalled;
import com.mellavia.reader.model.Page;
import com.mellavia.reader.state.SettingsStore;
import com.milero.mebooks.MeBooks;
import com.milero.mebooks.VideoActivity;

import device.Device;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.FileReader;
import java.lang.reflect.Field;

/** The picture-book reader's jobs, from the library shelf with the seeded book downloaded. */
public class CurlActivityTest extends BookTestCase {

	/**
	 * Reads the book's .json back with Gson, to check what the reader wrote to disk rather than
	 * what it holds in memory.
	 */
	BookInstalled savedBook() throws Exception {
		try (FileReader in = new FileReader(content(BOOK + ".json"))) {
			return new Gson().fromJson(in, BookInstalled.class);
		}
	}

	/** The centre pixel of the bitmap the curl view put on its right page. */
	int rightPagePixel(CurlView view) throws Exception {
		// pageRight is private, so reflection is the way to reach the mesh and its page bitmaps.
		Field mesh = CurlView.class.getDeclaredField("pageRight");
		mesh.setAccessible(true);
		RectF used = new RectF();
		// getBitmap fills used with the part of the texture the page covers, as fractions. Halving
		// its right and bottom gives the page's centre in texture pixels.
		Bitmap texture = ((CurlMesh) mesh.get(view)).getPageBitmaps().getBitmap(used, 1);
		return texture.getPixel((int) (texture.getWidth() * used.right / 2), (int) (texture.getHeight() * used.bottom / 2));
	}

	@Test
	public void opensFromThePlistThenFromTheJsonCache() throws Exception {
		CurlActivity reader = installAndOpen();

		assertEquals(5, app().getInstalledBook().getPages().size());
		assertNotNull(reader.pageImageView.getDrawable());
		Bitmap cover = BitmapFactory.decodeFile(content(BOOK + "_page00.jpg").getPath());
		// On opening, the right page of the spread shows the cover file's image.
		assertEquals(cover.getPixel(10, 10), rightPagePixel(reader.curlView));
		// The first open has already written the cache that the second open relies on.
		assertEquals(5, savedBook().getPages().size());

		Device.tap(Device.find("editButton"));
		Device.tap(Device.find("closeButton"));
		device.pump(300);
		// Without the plist the book can only come from its .json
		assertTrue(content(BOOK + ".plist").delete());
		openFromShelf();

		// The name and page count match the plist-based open, so the cache holds the whole book.
		assertEquals(BOOK, app().getInstalledBook().getName());
		assertEquals(5, app().getInstalledBook().getPages().size());
	}

	@Test
	public void turnsPagesBothWaysAndKeepsThePage() throws Exception {
		CurlActivity reader = installAndOpen();

		turn(reader, true);
		turn(reader, true);
		assertEquals(2, reader.curlView.getCurrentIndex());
		Bitmap page = BitmapFactory.decodeFile(content(BOOK + "_page03.jpg").getPath());
		// At index 2 the right page shows _page03.jpg.
		assertEquals(page.getPixel(10, 10), rightPagePixel(reader.curlView));
		turn(reader, false);
		assertEquals(1, reader.curlView.getCurrentIndex());
		// The index is already stored for this book while the reader is still open.
		assertEquals(1, new SettingsStore(RuntimeEnvironment.getApplication()).getPageIndex(BOOK));

		device.back();
		device.pump(300);
		assertTrue(top() instanceof MeBooks);
		reader = openFromShelf();
		assertEquals(1, reader.curlView.getCurrentIndex());
	}

	@Test
	public void tapOnAHotspotPlaysItsNarrationAndTapAgainStops() throws Exception {
		CurlActivity reader = installAndOpen();
		turn(reader, true);

		Device.tap(reader.curlView);
		idle(400);
		assertEquals(1, app().getReaderPages().size());
		BookAudioPlayer narration = app().getReaderPages().get(0).getAudio();
		assertTrue(narration.isPlaying());
		// The player was given the narration file from the book's content folder.
		assertEquals(DataSource.toDataSource(content(BOOK + "_narration01.mp3").getPath()), shadowOf(player(narration)).getDataSource());

		Device.tap(reader.curlView);
		idle(400);
		assertFalse(narration.isPlaying());
		assertEquals(0, app().getReaderPages().size());
	}

	@Test
	public void editModeDrawsRecordsAndDeletesHotspotsIntoTheJson() throws Exception {
		CurlActivity reader = installAndOpen();
		turn(reader, true);
		Device.tap(Device.find("editButton"));
		HotspotView hotspots = reader.hotspotView;
		assertTrue(hotspots.isShown());

		// A round outline on the right page, below the page's own hotspot
		float[] circle = new float[2 * 25];
		for (int i = 0; i < 25; i++) {
			// i runs from 0 to 24 in steps of π/12, so point 24 lands back on point 0 and the
			// outline closes around 480, 360.
			circle[2 * i] = 480 + 45 * (float) Math.cos(i * Math.PI / 12);
			circle[2 * i + 1] = 360 + 45 * (float) Math.sin(i * Math.PI / 12);
		}
		touch(hotspots, circle);
		Page page = app().getInstalledBook().getPages().get(2);
		// The new outline is added after the page's own hotspot, at index 1.
		assertEquals(2, page.getHotspots().size());

		// A long press in it records into it
		long t = SystemClock.uptimeMillis();
		hotspots.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 480, 360, 0));
		// Holding for 600 ms passes the long-press delay, which turns recording on before the
		// finger lifts.
		idle(600);
		assertTrue(hotspots.recording);
		hotspots.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, 480, 360, 0));
		// 2_1 matches page position 2 and hotspot index 1.
		assertEquals("2_1", page.getHotspots().get(1).getAudioFile());

		// A double tap selects the page's own hotspot, a fling across it deletes it
		touch(hotspots, 350, 200, 350, 200);
		// Two taps 100 ms apart count as a double tap, which selects the hotspot under 350, 200.
		idle(100);
		touch(hotspots, 350, 200, 350, 200);
		// With the hotspot selected, a downward drag that starts above it and passes through it
		// deletes it.
		touch(hotspots, 350, 150, 350, 180, 350, 210, 350, 240, 350, 280);
		assertEquals(1, page.getHotspots().size());

		Device.tap(Device.find("editButton"));
		// Leaving edit mode writes the book out. The recorded hotspot is now the only one, at
		// index 0.
		device.pump(500);
		Page saved = savedBook().getPages().get(2);
		assertEquals(1, saved.getHotspots().size());
		assertEquals("2_1", saved.getHotspots().get(0).getAudioFile());
	}

	@Test
	public void aSelectedHotspotKeepsItsSizeAndOnlyEditModeDeletesIt() throws Exception {
		CurlActivity reader = installAndOpen();
		turn(reader, true);
		Device.tap(Device.find("editButton"));
		HotspotView hotspots = reader.hotspotView;
		Path outline = hotspots.findPathAt(350, 200);
		RectF size = new RectF(), now = new RectF();
		// These are the outline's bounds before any selection, compared after each redraw.
		outline.computeBounds(size, true);

		// Selected by a double tap, let go by a tap beside it, drawn again after each
		touch(hotspots, 350, 200, 350, 200);
		idle(100);
		touch(hotspots, 350, 200, 350, 200);
		idle(300);
		outline.computeBounds(now, true);
		assertEquals(size, now);
		// A single tap away from the hotspot lets the selection go.
		touch(hotspots, 480, 390, 480, 390);
		idle(600);
		outline.computeBounds(now, true);
		assertEquals(size, now);

		// Let go, a swipe across it deletes nothing
		touch(hotspots, 350, 150, 350, 180, 350, 210, 350, 240, 350, 280);
		// The same drag that deletes a selected hotspot in the edit test does nothing when no
		// hotspot is selected.
		assertEquals(1, app().getInstalledBook().getPages().get(2).getHotspots().size());
	}

	@Test
	public void deletingAHotspotLeavesAnotherOnesNarrationPlaying() throws Exception {
		CurlActivity reader = installAndOpen();
		turn(reader, true);
		// The left page gets a hotspot too, in fractions of the page
		app().getInstalledBook().getPages().get(1).getHotspots().get(0).setPoints(points(0.1f, 0.3f, 0.3f, 0.3f, 0.3f, 0.7f, 0.1f, 0.7f));
		Device.tap(Device.find("editButton"));
		HotspotView hotspots = reader.hotspotView;

		touch(hotspots, 350, 200, 350, 200);
		idle(400);
		// The right page's narration is playing before the left page's hotspot is selected and
		// deleted.
		BookAudioPlayer narration = app().getReaderPages().get(0).getAudio();
		touch(hotspots, 60, 200, 60, 200);
		idle(100);
		touch(hotspots, 60, 200, 60, 200);
		touch(hotspots, 60, 150, 60, 180, 60, 210, 60, 240, 60, 280);

		assertTrue(app().getInstalledBook().getPages().get(1).getHotspots().isEmpty());
		// Deleting one hotspot must not stop audio started from another.
		assertTrue(narration.isPlaying());
	}

	@Test
	public void onTheCoverSpreadNoHotspotIsDrawnOrRecordedBesideOrOnTheCover() throws Exception {
		CurlActivity reader = installAndOpen();
		Device.tap(Device.find("editButton"));
		HotspotView hotspots = reader.hotspotView;

		// Left of the cover no page is; the cover holds no hotspots
		touch(hotspots, 150, 150, 210, 200, 150, 250, 90, 200, 150, 150);
		// Each outline is a closed diamond of five points, with the last point equal to the first.
		touch(hotspots, 450, 150, 510, 200, 450, 250, 390, 200, 450, 150);
		// A long hold on the cover must add no hotspot either.
		Device.hold(hotspots, 450, 200);

		assertTrue(hotspots.hotspotPaths.isEmpty());
		// The cover's hotspot list stays null. A page without hotspots gets a placeholder hotspot
		// instead.
		assertNull(app().getInstalledBook().getPages().get(0).getHotspots());
	}

	@Test
	public void resetReadsThePlistAgainAndNoLeavesTheBook() throws Exception {
		installAndOpen();
		// The audio is changed in memory only, so a reset can be told apart from keeping the book.
		app().getInstalledBook().getPages().get(2).getHotspots().get(0).setAudioFile("2_0");
		Device.tap(Device.find("editButton"));

		Device.tap(Device.find("controlsButton"));
		Device.tap(Device.find("No"));
		assertEquals("2_0", app().getInstalledBook().getPages().get(2).getHotspots().get(0).getAudioFile());

		Device.tap(Device.find("controlsButton"));
		Device.tap(Device.find("Yes"));
		device.pump(500);
		BookInstalled book = app().getInstalledBook();
		assertEquals(5, book.getPages().size());
		// Yes rebuilds the book from the plist, which restores the original narration; the .json
		// gets the same value.
		assertEquals(BOOK + "_narration01.mp3", book.getPages().get(2).getHotspots().get(0).getAudioFile());
		// Page 0 has no hotspot in the plist: it gets an empty one
		assertNull(book.getPages().get(1).getHotspots().get(0).getAudioFile());
		assertEquals(BOOK + "_narration01.mp3", savedBook().getPages().get(2).getHotspots().get(0).getAudioFile());
	}

	@Test
	public void aResetThatCannotReadThePlistClosesItsDialog() throws Exception {
		CurlActivity reader = installAndOpen();
		// With the plist gone, the reset has nothing to read.
		assertTrue(content(BOOK + ".plist").delete());
		Device.tap(Device.find("editButton"));

		Device.tap(Device.find("controlsButton"));
		Device.tap(Device.find("Yes"));
		device.pump(500);
		// The failed reset still dismisses its dialog.
		assertFalse(reader.resetDialog.isShowing());
	}

	@Test
	public void helpPlaysTheTutorialVideo() throws Exception {
		installAndOpen();
		Device.tap(Device.find("editButton"));

		Device.tap(Device.find("helpButton"));
		device.pump(300);

		VideoActivity video = (VideoActivity) top();
		VideoView view = (VideoView) ((ViewGroup) video.findViewById(android.R.id.content)).getChildAt(0);
		// VideoActivity copies the asset into the cache under the asset's own name, so only the
		// end of the path is fixed.
		assertTrue(shadowOf(view).getVideoPath().endsWith("/happy_tutorial.mp4"));
		// START means start() was called on the view.
		assertEquals(ShadowVideoView.START, shadowOf(view).getCurrentVideoState());
	}

	@Test
	public void closeAndBackStopTheNarrationAndReturnToTheLibrary() throws Exception {
		CurlActivity reader = installAndOpen();
		turn(reader, true);
		Device.tap(reader.curlView);
		idle(400);
		BookAudioPlayer narration = app().getReaderPages().get(0).getAudio();

		Device.tap(Device.find("editButton"));
		Device.tap(Device.find("closeButton"));
		device.pump(300);
		assertTrue(top() instanceof MeBooks);
		// Closing from edit mode stops the narration and empties the list of playing pages.
		assertFalse(narration.isPlaying());
		assertTrue(app().getReaderPages().isEmpty());

		reader = openFromShelf();
		Device.tap(reader.curlView);
		idle(400);
		narration = app().getReaderPages().get(0).getAudio();
		// The back key must have the same effect as the close button.
		device.back();
		device.pump(300);
		assertTrue(top() instanceof MeBooks);
		assertFalse(narration.isPlaying());
		assertTrue(app().getReaderPages().isEmpty());
	}

	static MediaPlayer player(BookAudioPlayer audio) throws Exception {
		// BookAudioPlayer keeps its MediaPlayer private, so reflection reads it for the shadow's
		// data source check.
		Field player = BookAudioPlayer.class.getDeclaredField("player");
		player.setAccessible(true);
		return (MediaPlayer) player.get(audio);
	}
}
