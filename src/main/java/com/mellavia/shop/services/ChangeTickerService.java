/*
 * Drives the rotating ticker with a timer that runs TickerTask every five seconds after a
 * five-second delay. Each run advances currentIndex over the category list and broadcasts
 * CHANGE_TICKER. Unlike the featured-image service, it sends nothing when it is created.
 */
package com.mellavia.shop.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.milero.mebooks.AppManager;

import java.util.Timer;

public class ChangeTickerService extends Service {
	
	Handler handler = new Handler();
	int currentIndex = 0;
	private static Timer timer = null;
	AppManager appManager;

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("ChangeTickerService", "Service stopped");
		timer.cancel();

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		// The cast requires the application object to be an AppManager; with any other class it
		// throws ClassCastException.
		this.appManager = (AppManager) this.getApplicationContext();
		int segundo = 5000;
		int actualizacion = 5000;
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		timer.scheduleAtFixedRate(new TickerTask(this), segundo, actualizacion);
	}
}
