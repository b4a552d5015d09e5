/*
 * Clears the shared isZooming flag when its animation ends; both zoom-in methods attach it to the
 * zoom image.
 */
package com.mellavia.comicReader.tools;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.mellavia.comicReader.main.Page;
import com.milero.mebooks.AppManager;

public class ZoomResetListener extends AnimatorListenerAdapter {
	Page page;
	AppManager app;
	
	public ZoomResetListener(Page page) {
		this.page = page;
		app = (AppManager)this.page.getActivity().getApplicationContext();
	}
	
	@Override
	public void onAnimationEnd(Animator animation) {
		app.isZooming = false;
	}
}
