package com.mellavia.reader.curl;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.mellavia.reader.model.Points;
import com.mellavia.shop.model.Product;
import com.mellavia.shop.utils.ProductPaths;
import com.milero.mebooks.AppManager;
import com.milero.mebooks.AppTestCase;
import com.milero.mebooks.MeBooks;

import device.Device;


import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/** The seeded picture book downloaded from the CDN stand-in and opened from the library shelf. */
abstract class BookTestCase extends AppTestCase {

	/**
	 * This value is the product id, the book's folder name and the prefix of every content file
	 * name.
	 */
	static final String BOOK = "abc_of_animals_and_mb";

	final AppManager app() {
		return AppManager.getInstance();
	}

	final File content(String name) {
		return new File(ProductPaths.getDirectoryFor("Picture Books") + BOOK + "/content/" + name);
	}

	/** Downloads and unzips the book through the shop's download service. */
	void install() {
		Product book = new Product();
		book.setProductId(BOOK);
		// Unzipped when the zip is gone
		File zip = new File(ProductPaths.getDirectoryFor("Picture Books") + BOOK + "/" + BOOK + ".zip");
		// Waits until the condition holds: the plist is there and the zip is gone.
		download(book, () -> content(BOOK + ".plist").exists() && !zip.exists());
	}

	/** Starts the library and taps the book's cover. */
	CurlActivity openFromShelf() throws Exception {
		// The library is started only when it is not already on top, so a second open after
		// leaving the reader goes through the same shelf.
		if (device.activities.isEmpty() || !(top() instanceof MeBooks))
			start(MeBooks.class, new Intent());
		device.pump(300);
		Device.tap(Device.find(BOOK));
		// This polls at most 30 times 100 ms of device time for the reader. If it never comes up,
		// the cast below throws.
		for (int i = 0; i < 30 && !(top() instanceof CurlActivity); i++)
			device.pump(100);
		device.pump(300);
		return (CurlActivity) top();
	}

	CurlActivity installAndOpen() throws Exception {
		install();
		return openFromShelf();
	}

	/** Runs the main looper for ms of its time (page turns, tap confirmations), then started work. */
	void idle(long ms) {
		// idleFor moves the main looper's clock forward. pump(0) then runs work those callbacks
		// started.
		shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
		device.pump(0);
	}

	/** A page turn: the fling, then the 300 ms turn. */
	void turn(CurlActivity reader, boolean forward) {
		Device.fling(reader.curlView, forward);
		// 400 ms covers the 300 ms turn, leaving 100 ms for its end.
		idle(400);
	}

	/** Hotspot points from x, y pairs. */
	static ArrayList<Points> points(float... xy) {
		ArrayList<Points> points = new ArrayList<Points>();
		// xy must hold x, y pairs. An odd count throws on the missing last y.
		for (int i = 0; i < xy.length; i += 2) {
			Points p = new Points();
			p.setX(xy[i]);
			p.setY(xy[i + 1]);
			points.add(p);
		}
		return points;
	}

	/** A touch path: down at the first point, moves through the others, up at the last. */
	static void touch(View v, float... xy) {
		long t = SystemClock.uptimeMillis();
		// An odd trailing value is ignored. A single pair sends only DOWN, with no UP.
		int n = xy.length / 2;
		for (int i = 0; i < n; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == n - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Events are 10 ms apart and all share down time t. Two equal pairs make a tap: DOWN,
			// then UP at the same spot.
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, xy[2 * i], xy[2 * i + 1], 0));
		}
	}
}
