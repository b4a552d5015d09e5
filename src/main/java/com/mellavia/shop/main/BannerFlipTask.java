/*
 * Timer task that alternates the fragment's banner between two images, posting the swap to the
 * fragment's handler so the view is changed on that handler's thread rather than on the timer
 * thread.
 */
package com.mellavia.shop.main;

import android.widget.ImageView;

import com.milero.happystudio.R;

import java.util.TimerTask;

class BannerFlipTask extends TimerTask {

	final ProductListFragment fragment;
	
	BannerFlipTask(ProductListFragment fragment){
		this.fragment = fragment;
	}
	
	
	@Override
	public void run() {
		fragment.handler.post(new Runnable() { 
            @Override
            public void run() {
		        // A position of 0 switches to the second image, and any other value resets to the
		        // first, so the flag always names the image now shown.
		        if (fragment.position == 0)
		        {
		        	((ImageView) fragment.rootView.findViewById(R.id.bannerone)).setImageResource(R.drawable.mcbanner2);
		        	fragment.position = 1;
		        }
		        else
		        {
		        	((ImageView) fragment.rootView.findViewById(R.id.bannerone)).setImageResource(R.drawable.mcbanner1);
		        	fragment.position = 0;
		        }
            }
		});
    }
}
