package com.mellavia.comicReader.main;

import android.view.View;
import device.Device;
import org.junit.Test;

public class ExploreTest extends ComicTestCase {
	void dump(String tag, Reader reader) {
		Page p = shown(reader);
		System.out.println("EXP " + tag + " page=" + reader.getCurrentPage() + " tab=" + app().getSelectedTab() + " pending=" + app().isPendingUpdate()
			+ " zx=" + p.zoomImage.getX() + " zy=" + p.zoomImage.getY() + " s=" + p.zoomImage.getScaleX() + "/" + p.zoomImage.getScaleY() + " fwd=" + p.forward
			+ " masks L=" + p.maskLeft.getX() + " R=" + p.maskRight.getX() + " U=" + p.maskUp.getY() + " D=" + p.maskDown.getY() + " vis=" + p.maskLeft.getVisibility()
			+ " paused=" + app().isPaused + " debug=" + app().isDebug);
		for (int i = 0; i < p.panelViews.size(); i++) {
			View v = p.panelViews.get(i);
			System.out.println("EXP   panel " + i + " x=" + v.getX() + " y=" + v.getY() + " w=" + v.getWidth() + " h=" + v.getHeight() + " vis=" + v.getVisibility() + " side=" + p.pageNumbers.get(i));
		}
	}
	@Test
	public void explore() throws Exception {
		Reader reader = installAndOpen();
		frames(reader, 5);
		View decor = reader.getWindow().getDecorView();
		dump("open", reader);
		doubleTap(decor, 160, 360);
		frames(reader, 15);
		dump("dtap panel1", reader);
		for (int k = 0; k < 4; k++) {
			Device.fling(decor, true);
			frames(reader, 25);
			dump("fling fwd " + k, reader);
		}
		for (int k = 0; k < 3; k++) {
			Device.fling(decor, false);
			frames(reader, 25);
			dump("fling back " + k, reader);
		}
		doubleTap(decor, 160, 235);
		frames(reader, 15);
		dump("dtap out", reader);
	}
}
