package com.milero.mebooks;

import android.util.Log;

/**
 * Usage tracking: screens and events are written to the log.
 */
public class Analytics {

	public static void trackScreen(String screen) {
		Log.i("Analytics", "Screen: " + screen);
	}

	/**
	 * A null part prints as "null"; events only reach the log.
	 */
	public static void trackEvent(String category, String action, String label) {
		Log.i("Analytics", "Event: " + category + " / " + action + " / " + label);
	}
}
