package com.milero.mebooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.milero.happystudio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MeBooksTest {

	@Test
	public void libraryStartsWithShelfAndShopButton() {
		MeBooks meBooks = Robolectric.buildActivity(MeBooks.class).setup().get();

		assertTrue(RuntimeEnvironment.getApplication() instanceof AppManager);
		assertEquals(View.VISIBLE, meBooks.findViewById(R.id.flowLayout).getVisibility());
		assertTrue(meBooks.findViewById(R.id.buttonShop).isShown());
	}
}
