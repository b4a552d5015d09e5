/*
 * Animator listener that sets the reader's index-visible flag when a show animation ends; it does
 * not change the layout's visibility.
 */
package com.mellavia.comicReader.main;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class ControlsShowListener extends AnimatorListenerAdapter {

    final Reader reader;

    ControlsShowListener(Reader reader) {
    	this.reader = reader;
    }
	
    // Shows indexTools
    public void onAnimationEnd(Animator animation) {
        reader.indexVisible = true;
    }
}
