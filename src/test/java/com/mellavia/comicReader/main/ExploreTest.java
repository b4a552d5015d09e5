package com.mellavia.comicReader.main;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import device.Device;
import org.junit.Test;
import org.robolectric.annotation.Config;
import java.io.File;
import java.nio.file.Files;

public class ExploreTest extends ComicTestCase {
	static void circle(View v, float cx, float cy, float r) {
		long t = SystemClock.uptimeMillis();
		int n = 24;
		for (int i = 0; i <= n; i++) {
			double a = 2 * Math.PI * i / n;
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == n ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, cx + (float) (r * Math.cos(a)), cy + (float) (r * Math.sin(a)), 0));
		}
	}
	static void drag(View v, float x, float y, float dy) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 4; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i / 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y + dy, 0));
	}
	@Test
	public void explore() throws Exception {
		Reader reader = installAndOpen();
		frames(reader, 5);
		View decor = reader.getWindow().getDecorView();
		Device.tap(Device.find("Hotspots"));
		frames(reader, 5);
		Page p = shown(reader);
		System.out.println("EXP on: bookOpen=" + app().isBookOpen() + " hv=" + p.hotspotView.getVisibility() + " " + p.hotspotView.getWidth() + "x" + p.hotspotView.getHeight() + " hs=" + app().getComic().getPages().get(0).getHotspots());
		circle(decor, 160, 235, 100);
		frames(reader, 5);
		System.out.println("EXP drawn: hs=" + app().getComic().getPages().get(0).getHotspots().size());
		doubleTap(decor, 160, 235);
		frames(reader, 5);
		drag(decor, 160, 235, 150);
		frames(reader, 5);
		System.out.println("EXP deleted: hs=" + app().getComic().getPages().get(0).getHotspots().size());
		circle(decor, 160, 235, 100);
		frames(reader, 5);
		Device.tap(Device.find("Hotspots"));
		device.pump(500);
		System.out.println("EXP off: bookOpen=" + app().isBookOpen() + " json=" + new String(Files.readAllBytes(content(COMIC + ".json").toPath())));
	}
}
