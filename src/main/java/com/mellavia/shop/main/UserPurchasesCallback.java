/*
 * Collects the product ids of the user's wish-list records, stores them app-wide and asks the
 * gateway to load those books into the adapter.
 */
package com.mellavia.shop.main;

import com.mellavia.shop.adapter.BookListAdapter;
import com.milero.mebooks.AppManager;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.List;

class UserPurchasesCallback implements FindCallback<ParseObject>{

	final BookGateway gateway;
	final BookListAdapter  adapter;

	UserPurchasesCallback(BookGateway gateway,BookListAdapter  adapter) {
		this.gateway = gateway;
		this.adapter = adapter;
	}

	
	
	// Loading the product ids of the WishList
	@Override
	public void done(final List<ParseObject> wishLookupListParse, ParseException e) {
		if(e == null)
		{
			ArrayList<String> wishList = new ArrayList<String>();



			for (int i = 0; i < wishLookupListParse.size(); i++) {
				if(wishLookupListParse.get(i).getString("productId") != null)
				{
					wishList.add(wishLookupListParse.get(i).getString("productId"));	
				}
			}

			AppManager.getInstance().wishList = wishList;

			gateway.loadBooksByIds(adapter, wishList);


		}
		else {
			// On error the book load still runs with an empty id list, and the stored wish list
			// keeps its previous value.
			gateway.loadBooksByIds(adapter, new ArrayList<String>());
		}

	}

}
