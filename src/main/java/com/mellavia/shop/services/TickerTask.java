/*
 * Runs on the Timer thread and posts to the service's handler. There it advances the ticker's
 * currentIndex through the category list, wrapping back to the start, and broadcasts CHANGE_TICKER
 * with the new index under "currentIndexTickerObject".
 */
package com.mellavia.shop.services;

import android.content.Intent;

import com.mellavia.shop.main.BookGateway;
import com.mellavia.shop.model.ProductLabel;

import java.util.ArrayList;
import java.util.TimerTask;

class TickerTask extends TimerTask {
	final ChangeTickerService service;
	TickerTask(ChangeTickerService service) {
		this.service = service;
	}
	@Override
	public void run() {
		service.handler.post(new Runnable() {
			@Override
			public void run() {
				BookGateway.getInstance(service.getBaseContext());
				ArrayList<ProductLabel> labels = BookGateway.getCategories();
				if (labels != null && labels.size() > 0) {
					// With 4 categories, index 3 wraps to 0 and index 1 moves to 2.
					if (service.currentIndex >= labels.size() - 1) {
						service.currentIndex = 0;
					} else {
						service.currentIndex++;
					}
				}					
				// This is sent even when the list is null or empty, and then it carries the
				// unchanged index.
				Intent intent = new Intent();
				intent.setAction("com.mellavia.mebooks.intent.action.CHANGE_TICKER");
				intent.putExtra("currentIndexTickerObject", service.currentIndex);
				service.sendBroadcast(intent);
			}
		});
	}

}
