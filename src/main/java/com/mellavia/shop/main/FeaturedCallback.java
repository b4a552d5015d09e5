/*
 * Turns the featured-preview query into the gateway's shared static preview lists, prefetches
 * their images and then starts the service that changes the featured image. The current
 * BookGateway.category decides which category list receives the results.
 */
package com.mellavia.shop.main;

import android.content.Intent;
import android.util.Log;

import com.mellavia.shop.model.ActionPreview;
import com.mellavia.shop.services.ChangeFeaturedImageService;
import com.milero.mebooks.AppManager;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

class FeaturedCallback implements FindCallback<ParseObject>{
	
	final BookGateway gateway;
	
	FeaturedCallback(BookGateway gateway) {
		this.gateway = gateway;
	}
	
	@Override
	public void done(List<ParseObject> previewParse, ParseException e) {
		
		if(e == null)
		{
			if(previewParse.size() > 0)
			{
				// A fresh list replaces the shared one only when the query returns rows; an empty
				// result keeps the old previews and starts no service.
				BookGateway.allBooks = new ArrayList<ActionPreview>();
				for (int i = 0; i < previewParse.size(); i++) {
					ActionPreview preview = ActionPreview.fromParse(previewParse.get(i));
					//Loading Featured Image
					Picasso.with(gateway.context)
							.load(preview.getPreview())
							.fetch();
					if (AppManager.getInstance().isTabletLayout()) {
						//mobile phones will not get the miniPreview
						Picasso.with(gateway.context)
								.load(preview.getMiniPreview())
								.fetch();

					}
					BookGateway.allBooks.add(preview);

				}

				// The category list is given the same list object as allBooks, not a copy.
				// "Picture Books" is matched ignoring case, while the other two names must match
				// exactly; any other category updates only allBooks.
				if(BookGateway.category.equalsIgnoreCase("Picture Books") || BookGateway.category.equalsIgnoreCase("My Books"))
				{

					BookGateway.pictureBooks = BookGateway.allBooks;


				}

				else if(BookGateway.category.equals("Chapter Books"))
				{

					BookGateway.chapterBooks = BookGateway.allBooks;
				}

				else if(BookGateway.category.equals("Comics"))
				{

					BookGateway.comicBooks = BookGateway.allBooks;

				}
				gateway.context.getApplicationContext().startService(new Intent(gateway.context, ChangeFeaturedImageService.class));
			}
		}
		else {
			Log.d("getFeatured", "Error: " + e.getMessage());

		}

	}

}
