package com.mellavia.comicReader.tools;

import android.content.res.Configuration;

import com.mellavia.comicReader.main.Page;
import com.milero.mebooks.AppManager;

/**
 * Runs on the view queue and zooms onto the selected panel, in landscape or in portrait; errors are
 * printed and the task stops.
 */
final class PageUpdateTask implements Runnable {
	final AppManager app;
	final Page page;
	
	PageUpdateTask(Page page, AppManager app) {
		this.page = page;
		this.app = app;
	}

	@Override
	public void run() {
	
		if(page.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			try {
				app.isPaused = true;
				page.zoomInLandscape(app.getSelectedPanel());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
			try {
				app.isPaused = true;
				page.zoomInPortrait(app.getSelectedPanel());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
