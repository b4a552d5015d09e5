/*
 * When a page-curl animation ends, moves the activity's hotspot overlay to the curl view's current
 * x position, so the overlay lines up with the page again.
 */
package com.mellavia.reader.curl;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public class CurlAnimationEndListener extends AnimatorListenerAdapter{

    final CurlActivity activity;

    public CurlAnimationEndListener(CurlActivity activity){
        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        activity.hotspotView.setX(activity.curlView.getX());
    }

}
