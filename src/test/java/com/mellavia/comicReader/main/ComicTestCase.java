package com.mellavia.comicReader.main;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.mellavia.shop.model.Product;
import com.mellavia.shop.model.ProductQueue;
import com.mellavia.shop.services.DownloadBookService;
import com.mellavia.shop.utils.ProductPaths;
import com.milero.mebooks.AppManager;
import com.milero.mebooks.AppTestCase;
import com.milero.mebooks.MeBooks;

import device.Device;
import device.RegionIteratorStandIn;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.concurrent.TimeUnit;

/** The seeded comic downloaded from the CDN stand-in and opened from the library shelf. */
@Config(shadows = RegionIteratorStandIn.class)
abstract class ComicTestCase extends AppTestCase {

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
		ProductQueue.getInstance().getQueue().clear();
		ProductQueue.getInstance().enqueue(comic);
		RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), DownloadBookService.class));
		for (int i = 0; i < 50 && !content(COMIC + ".plist").exists(); i++)
			device.pump(100);
		device.pump(200);
		ProductQueue.getInstance().getQueue().clear();
	}

	/** Starts the library and taps the comic's cover. */
	Reader openFromShelf() throws Exception {
		start(MeBooks.class, new Intent());
		Device.tap(Device.find(COMIC));
		for (int i = 0; i < 30 && !(top() instanceof Reader); i++)
			device.pump(100);
		Reader reader = (Reader) top();
		idle(300);
		return reader;
	}

	Reader installAndOpen() throws Exception {
		install();
		return openFromShelf();
	}

	/** Runs the main looper for ms of its time (animations, taps), then started work. */
	void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
		device.pump(0);
	}

	/** Draws the screen, as a device does each frame: the pager scrolls only while drawn. */
	void frames(Reader reader, int count) {
		View decor = reader.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		for (int i = 0; i < count; i++) {
			idle(50);
			decor.draw(new Canvas(screen));
		}
	}

	/** The page fragment the pager shows. */
	static Page shown(Reader reader) {
		return (Page) reader.pager.getAdapter().instantiateItem(reader.pager, reader.pager.getCurrentItem());
	}

	/** Two quick taps at (x, y) of the view. */
	static void doubleTap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 150, MotionEvent.ACTION_UP, x, y, 0));
	}
}
