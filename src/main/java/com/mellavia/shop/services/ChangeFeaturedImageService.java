/*
 * Broadcasts which featured image should be shown: once as soon as the service is created, and
 * then every five seconds from a timer. Each timer tick runs FeaturedImageTask, which advances
 * currentIndex and calls broadcastFeaturedImage. The service can only be started, not bound.
 */
package com.mellavia.shop.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.Timer;

public class ChangeFeaturedImageService extends Service {

	Handler handler = new Handler();
	int currentIndex = 0;
	/**
	 * Static, so a later instance's onCreate can cancel a timer left running by an earlier
	 * instance before it starts its own.
	 */
	private static Timer timer = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("ChangeFeaturedImageService", "Service stopped");
		timer.cancel();

	}

	@Override
	public void onCreate() {
		int segundo = 5000;
		int actualizacion = 5000;
		// Sends index 0 at once, so receivers do not have to wait out the first 5000 ms delay.
		broadcastFeaturedImage();
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		// The first run comes after 5000 ms, and later runs follow every 5000 ms at a fixed rate.
		timer.scheduleAtFixedRate(new FeaturedImageTask(this), segundo,
				actualizacion);
	}

	public void broadcastFeaturedImage() {
		
		Intent intent = new Intent();
		intent.setAction("com.mellavia.mebooks.intent.action.CHANGE_FEATURED_IMAGE");
		intent.putExtra("com.mellavia.mebooks.intent.CURRENT_INDEX_FEATURED_IMAGE", currentIndex);
		sendBroadcast(intent);
	}
	
}
