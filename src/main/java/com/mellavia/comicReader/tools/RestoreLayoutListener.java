/*
 * Runs when the 500 ms page-turn delay ends and puts the zoomed view back to its base layout:
 * image at double scale, offset half a zoom width toward the side forward selects, and masks a
 * half screen from the zoom centre. Setting isPaused last re-arms the end-of-panels page turn in
 * PageGestureListener.
 */
package com.mellavia.comicReader.tools;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class RestoreLayoutListener extends AnimatorListenerAdapter {

    private final PageGestureListener owner;

    RestoreLayoutListener(PageGestureListener owner) {
        this.owner = owner;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // If any step throws, the exception is ignored and isPaused stays false.
        try {
            // With zoomWidth 400 and forward true, offsetX is 200, so x becomes zoomCenterX
            // exactly.
            int offsetX = owner.page.forward ? owner.page.zoomWidth / 2 : -owner.page.zoomWidth / 2;

            owner.page.zoomImage.setScaleX(2);
            owner.page.zoomImage.setScaleY(owner.page.appManager.scale * 2);
            owner.page.zoomImage.setX(offsetX + (owner.page.zoomCenterX - owner.page.zoomWidth / 2));
            owner.page.zoomImage.setY(owner.page.zoomCenterY - owner.page.zoomHeight / 2);

            owner.page.maskLeft.setX(owner.page.zoomCenterX - owner.page.maskLeft.getWidth() - owner.page.screenWidth / 2);
            owner.page.maskRight.setX(owner.page.zoomCenterX + owner.page.screenWidth / 2);
            owner.page.maskUp.setY(owner.page.zoomCenterY - owner.page.maskUp.getHeight() - owner.page.screenHeight / 2);
            owner.page.maskDown.setY(owner.page.zoomCenterY + owner.page.screenHeight / 2);

            owner.appManager.isPaused = true;
        } catch (Exception ignored) {
        }
    }
}
