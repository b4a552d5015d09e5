/*
 * Animator listener that, once a hide animation ends, clears the reader's index-visible flag and
 * makes its index layout invisible, so the flag and the view change together.
 */
package com.mellavia.comicReader.main;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class ControlsHideListener extends AnimatorListenerAdapter {

    final Reader reader;

    ControlsHideListener(Reader reader) {
    	this.reader = reader;
    }
	
    // Hides indexTools
    public void onAnimationEnd(Animator animation) {
        reader.indexVisible = false;
        reader.indexLayout.setVisibility(View.INVISIBLE);
    }
}
