/*
 * Records the product ids found in the user's purchases as the app-wide wish list, then starts the
 * gateway's collection load with the same adapter.
 */
package com.mellavia.shop.main;

import com.mellavia.shop.adapter.BookListAdapter;
import com.milero.mebooks.AppManager;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.List;

class PurchasedBooksCallback implements FindCallback<ParseObject> {

	final BookGateway gateway;
	final BookListAdapter adapter;

	PurchasedBooksCallback(BookGateway gateway, BookListAdapter adapter) {
		this.gateway = gateway;
		this.adapter = adapter;
	}


	@Override
	public void done(final List<ParseObject> purchasedBooks, ParseException e) {
		if(e == null)
		{
			//Loading the Wishlist	
			ArrayList<String> wishList = new ArrayList<String>();
			for (int i = 0; i < purchasedBooks.size(); i++) {
				if (purchasedBooks.get(i).getString("productId") != null)
				{
					wishList.add(purchasedBooks.get(i).getString("productId"));
				}

			}

			AppManager.getInstance().wishList = wishList;

			gateway.loadCollections(adapter);


		}
		else {
			// A failed query still loads collections, so the shop still fills in; the previous
			// wish list is then left unchanged.
			gateway.loadCollections(adapter);
		}
	}

}
