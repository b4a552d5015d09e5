package com.mellavia.shop.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.milero.happystudio.R;

/**
 * An activity that shows one fragment, made by createFragment(), in R.id.fragmentContainer.
 */
public abstract class SingleFragmentActivity extends FragmentActivity {

	/**
	 * Called only when the container is empty, so it must return a new fragment each time.
	 */
	protected abstract Fragment createFragment();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment);

		// a recreated activity gets its fragment back from the fragment manager
		FragmentManager fm = getSupportFragmentManager();
		if (fm.findFragmentById(R.id.fragmentContainer) == null) {
			fm.beginTransaction().add(R.id.fragmentContainer, createFragment()).commit();
		}
	}
}
