package com.milero.mebooks;

import android.app.Activity;
import android.content.Intent;

import com.parse.ParseReset;

import device.Device;
import device.RegionIteratorStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;


/** Runs the app as the device stand-in does: billing and media connected, started work run. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RegionIteratorStandIn.class)
public abstract class AppTestCase {

	protected final Device device = new Device();

	@Before
	public void bootDevice() {
		device.boot();
	}

	@After
	public void resetParse() {
		ParseReset.reset();
	}

	@SuppressWarnings("unchecked")
	protected <T extends Activity> T start(Class<T> type, Intent intent) {
		device.launch(intent.setClass(RuntimeEnvironment.getApplication(), type));
		device.pump(300);
		return (T) top();
	}

	protected Activity top() {
		return device.activities.peek().get();
	}
}
