/*
 * Clears the shared isZooming flag when a panel zoom animation ends, so flings are accepted again.
 */
package com.mellavia.comicReader.tools;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class PanResetListener extends AnimatorListenerAdapter {

    private final PageGestureListener owner;

    PanResetListener(PageGestureListener owner) {
        this.owner = owner;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        owner.appManager.isZooming = false;
    }
}
