/*
 * Builds the ticker labels shown by the main screen and hands them to showTicker.
 */
package com.mellavia.shop.main;

import android.util.Log;

import com.mellavia.shop.model.ProductLabel;
import com.milero.mebooks.MeBooks;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.List;

class TickerCallback implements FindCallback<ParseObject>{
	
	final BookGateway gateway;
	final MeBooks meBooks;
	
	TickerCallback(BookGateway gateway, MeBooks meBooks) {
		this.gateway = gateway;
		this.meBooks = meBooks;
	}
	
	@Override
	public void done(final List<ParseObject> parseList, ParseException e) {
		if(e == null)
		{
			// The returned records are only counted, never read: any non-empty result yields a new
			// one-element category list holding a fixed label with a fixed color string, marked
			// neither chapter nor comic. An empty result or an error leaves the shared categories
			// as they were.
			if(parseList.size() > 0)
			{
				BookGateway.categories = new ArrayList<ProductLabel>();
				ProductLabel product = new ProductLabel("", "Tap here for more books!", "Tap here for more books!", "Tap here for more books!", "#01b352" );
				product.setChapter(false);
				product.setComic(false);
				
				BookGateway.categories.add(product);
				meBooks.showTicker(BookGateway.categories);
			}
		}
		else
		{
			Log.d("Ticker query", "Error: " + e.getMessage());
			
		}

	}

}
