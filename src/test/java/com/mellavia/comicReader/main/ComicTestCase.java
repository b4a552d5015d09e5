package com.mellavia.comicReader.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.mellavia.shop.model.Product;
import com.mellavia.shop.utils.ProductPaths;
import com.milero.mebooks.AppManager;
import com.milero.mebooks.AppTestCase;
import com.milero.mebooks.MeBooks;

import device.Device;
import device.RegionIteratorStandIn;

import org.robolectric.annotation.Config;

import java.io.File;
import java.util.concurrent.TimeUnit;

/** The seeded comic downloaded from the CDN stand-in and opened from the library shelf. */
@Config(shadows = RegionIteratorStandIn.class)
abstract class ComicTestCase extends AppTestCase {

	/**
	 * The comic's product id, which is also the name of its folder and its files.
	 */
	static final String COMIC = "captain_pebble_01_cm";

	final AppManager app() {
		return AppManager.getInstance();
	}

	static File content(String name) {
		return new File(ProductPaths.getDirectoryFor("Comics") + COMIC + "/content/" + name);
	}

	/** Downloads and unzips the comic through the shop's download service. */
	void install() {
		Product comic = new Product();
		comic.setProductId(COMIC);
		comic.setComic(true);
		// The download counts as done once the comic's json exists.
		download(comic, () -> content(COMIC + ".json").exists());
		device.pump(200);
	}

	/** Starts the library and taps the comic's cover; the top activity after it. */
	Activity tapCover() throws Exception {
		start(MeBooks.class, new Intent());
		Device.tap(Device.find(COMIC));
		// Up to 20 pumps of 100 ms, 2 s at most; the caller gets whatever activity is on top
		// afterwards.
		for (int i = 0; i < 20 && !(top() instanceof Reader); i++)
			device.pump(100);
		return top();
	}

	Reader installAndOpen() throws Exception {
		install();
		Reader reader = (Reader) tapCover();
		// Five frames, 250 ms, for the pager to settle on the first page.
		frames(reader, 5);
		return reader;
	}

	/** Runs the main looper for ms of its time (animations, taps), then started work. */
	void idle(long ms) {
		// Advances the paused main looper's clock by ms, running whatever falls due in that time.
		shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
		device.pump(0);
	}

	/** Draws the screen every 50 ms, as a device does: the pager scrolls only while drawn. */
	void frames(Reader reader, int count) {
		View screen = reader.getWindow().getDecorView();
		// One bitmap is reused for every frame.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		for (int i = 0; i < count; i++) {
			idle(50);
			screen.draw(new Canvas(bitmap));
		}
	}

	static View screen(Reader reader) {
		return reader.getWindow().getDecorView();
	}

	/** The page fragment the pager shows. */
	static Page shown(Reader reader) {
		// instantiateItem returns the fragment already added at that position.
		return (Page) reader.pager.getAdapter().instantiateItem(reader.pager, reader.pager.getCurrentItem());
	}

	/** The shown page's hotspot layer, after the Hotspots button. */
	View hotspots(Reader reader) throws Exception {
		Device.tap(Device.find("Hotspots"));
		idle(100);
		return shown(reader).hotspotView;
	}

	/** A fling across the screen, then the time its animations take. */
	void fling(Reader reader, boolean forward) {
		Device.fling(screen(reader), forward);
		// 25 frames, 1.25 s.
		frames(reader, 25);
	}

	/** A portrait page fling on the page image, whose own coordinates are at half the screen's. */
	void turn(Reader reader, boolean forward) {
		Device.fling(shown(reader).zoomImage, forward);
		frames(reader, 25);
	}

	/** A double tap at a point of the screen, then the zoom's time. */
	void doubleTap(Reader reader, float x, float y) {
		Device.doubleTap(screen(reader), x, y);
		// 15 frames, 750 ms.
		frames(reader, 15);
	}

	/** A touch path: down at the first point, moves through the others, up at the last. */
	static void touch(View v, float... xy) {
		long t = SystemClock.uptimeMillis();
		// Points come in x, y pairs, with an odd trailing value ignored; events are 20 ms apart
		// and share one down time.
		int n = xy.length / 2;
		for (int i = 0; i < n; i++) {
			// One pair gives a lone down; two pairs give a down then an up.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == n - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, xy[2 * i], xy[2 * i + 1], 0));
		}
	}
}
