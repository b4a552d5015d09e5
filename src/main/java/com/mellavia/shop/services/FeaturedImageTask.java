/*
 * Runs on the Timer thread and posts the work to the service's handler, so the index update and
 * the broadcast run on the handler's thread. On each run it moves the service's currentIndex
 * forward through the book list, wrapping to the start.
 */
package com.mellavia.shop.services;

import com.mellavia.shop.main.BookGateway;
import com.mellavia.shop.model.ActionPreview;

import java.util.ArrayList;
import java.util.TimerTask;

class FeaturedImageTask extends TimerTask {
	final ChangeFeaturedImageService service;
	FeaturedImageTask(ChangeFeaturedImageService service) {
		this.service = service;
	}
	@Override
	public void run() {
		service.handler.post(new Runnable() {
			@Override
			public void run() {
				BookGateway.getInstance(service.getBaseContext());
				ArrayList<ActionPreview> thumbs = BookGateway.getBooksForCategory();
				if (thumbs != null && thumbs.size() > 0) {
					// With 3 books, index 2 wraps to 0 and index 0 moves to 1. A null or empty
					// list leaves the index unchanged, but the broadcast is still sent.
					if (service.currentIndex >= thumbs.size() - 1) {
						service.currentIndex = 0;
					} else {
						service.currentIndex++;
					}
				}	
				service.broadcastFeaturedImage();
			}
		});
	}
}
