/*
 * Stores the paid books in the gateway's shared collections list and tells the shop activity that
 * loading is done.
 */
package com.mellavia.shop.main;

import android.util.Log;

import com.mellavia.shop.model.NarratedBook;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.List;

class ProductsCallback implements FindCallback<ParseObject> {

	final BookGateway gateway;
	final ShopActivity activity;

	ProductsCallback(final BookGateway gateway, final ShopActivity activity ) {
		this.gateway = gateway;
		this.activity = activity;
	}

	@Override
	public void done(List<ParseObject> itemList, ParseException e) {
		if(e == null)
		{
			// An empty result returns without notifying the activity and leaves the shared list as
			// it was; an error, by contrast, still calls onAllItemsLoaded.
			if(itemList.size() > 0)
			{
				ArrayList<NarratedBook> parseResultList = new ArrayList<NarratedBook>();	
				for (int i = 0; i < itemList.size(); i++) {
					// Records without a product id, or with "Free" in it, are left out.
					if(itemList.get(i).getString("productId") != null && !itemList.get(i).getString("productId").contains("Free"))
					{
						parseResultList.add(NarratedBook.fromParse(itemList.get(i)));
					}
				}
				//Loading the list of all Items
				BookGateway.collections = parseResultList;
				activity.onAllItemsLoaded();
			}
		}
		else{
			Log.d("Gateway-downloadAllItemsInfoToSearchFunctionality", "Error: " + e.getMessage());
			activity.onAllItemsLoaded();

		}

	}

}
