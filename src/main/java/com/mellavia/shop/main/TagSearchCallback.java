/*
 * Shows the paid books that match a tag search in the adapter, merged through the gateway with no
 * collections.
 */
package com.mellavia.shop.main;

import android.util.Log;

import com.mellavia.shop.adapter.BookListAdapter;
import com.mellavia.shop.model.BundleProduct;
import com.mellavia.shop.model.NarratedBook;
import com.mellavia.shop.model.Product;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.List;

class TagSearchCallback implements FindCallback<ParseObject> {

	final BookGateway gateway;
	final BookListAdapter  adapter;
	
	TagSearchCallback(BookGateway gateway, BookListAdapter  adapter){
		this.gateway = gateway;
		this.adapter =  adapter;
	}
	
	@Override
	public void done(List<ParseObject> itemList, ParseException e) {
		if(e == null)
		{
			// With no matches the adapter keeps its previous books rather than being cleared; a
			// query error is only logged and also leaves it untouched.
			if(itemList.size() > 0)
			{
				
				ArrayList<NarratedBook> parseResultList = new ArrayList<NarratedBook>();	
				for (int i = 0; i < itemList.size(); i++) {
					// The first check skips records without a product id, and the second drops
					// those whose id contains "Free".
					if (itemList.get(i).getString("productId") != null && 
							!itemList.get(i).getString("productId").contains("Free"))
					{
						parseResultList.add(NarratedBook.fromParse(itemList.get(i)));
					}
				}
				
				ArrayList<BundleProduct> emptyList = new ArrayList<BundleProduct>();
				ArrayList<Product> itemArray = gateway.mergeProducts(emptyList, parseResultList);
				adapter.updateBooks(itemArray);
				
			}
		}
		else {
			Log.d("Gateway-getSingleBooks", "Error: " + e.getMessage());

		}

	}

}
