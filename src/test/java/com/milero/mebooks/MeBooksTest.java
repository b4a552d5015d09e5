package com.milero.mebooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.milero.happystudio.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MeBooksTest extends AppTestCase {

	@Test
	public void libraryStartsWithShelfAndShopButton() {
		MeBooks meBooks = start(MeBooks.class, new Intent());

		assertTrue(RuntimeEnvironment.getApplication() instanceof AppManager);
		assertEquals(View.VISIBLE, meBooks.findViewById(R.id.flowLayout).getVisibility());
		assertTrue(meBooks.findViewById(R.id.buttonShop).isShown());
	}

	@Test
	public void emptyShelfShowsNoCovers() {
		MeBooks meBooks = start(MeBooks.class, new Intent());

		assertEquals(0, ((FlowLayout) meBooks.findViewById(R.id.flowLayout)).getChildCount());
	}
}
