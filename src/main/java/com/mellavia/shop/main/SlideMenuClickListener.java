/*
 * Logs an analytics event for slide-menu rows 0 to 3 and then asks the activity to show the
 * category at that position. Other positions skip the logging but still reach showCategory.
 */
package com.mellavia.shop.main;

import android.view.View;
import android.widget.AdapterView;

import com.milero.mebooks.Analytics;

/**
* Slide menu item click listener
* */
class SlideMenuClickListener implements AdapterView.OnItemClickListener {
final ShopActivity activity;
	
	SlideMenuClickListener(ShopActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
	long id) {
		
		if (position == 0){
			Analytics.trackEvent("Shop Menu Category", "Tap", "Picture Books tapped");
		}
		
		else if (position == 1){
			Analytics.trackEvent("Shop Menu Category", "Tap", "Chapter Books tapped");
		}
		
		else if (position == 2){
			Analytics.trackEvent("Shop Menu Category", "Tap", "Comics tapped");
		}
		
		else if (position == 3){
			Analytics.trackEvent("Shop Menu Category", "Tap", "Mine tapped");
		}
		
		activity.showCategory(position);
	}

}
