package com.parse;

/** Robolectric keeps Parse's static state between tests; each test's AppManager initialises it again. */
public class ParseReset {

	/**
	 * Run after each test, after ParseUser.logOut.
	 */
	public static void reset() {
		ParsePlugins.reset();
		ParseCorePlugins.getInstance().reset();
	}
}
