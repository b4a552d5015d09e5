/*
 * Builds the book list of one series: the series itself as a one-element bundle list and its paid
 * books are merged through the gateway and set on the adapter.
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
import java.util.Arrays;
import java.util.List;

class SeriesBooksCallback implements FindCallback<ParseObject>{
	
	final BookGateway gateway;
	final BundleProduct collection;
	final BookListAdapter  adapter;
	
	SeriesBooksCallback(BookGateway gateway, BundleProduct collection, BookListAdapter  adapter) {
		this.gateway = gateway;
		this.collection = collection;
		this.adapter =  adapter;
	}
	
	
	@Override
	public void done(List<ParseObject> itemList, ParseException e) {
		if(e == null)
		{
			ArrayList<NarratedBook> parseResultList = new ArrayList<NarratedBook>();	
			for (int i = 0; i < itemList.size(); i++) {
				// Books missing a product id, or with "Free" in it, are skipped; an empty query
				// result still sets the merge of the collection alone.
				if (itemList.get(i).getString("productId") != null && 
						!itemList.get(i).getString("productId").contains("Free"))
				{
					parseResultList.add(NarratedBook.fromParse(itemList.get(i)));

				}
			}
			
			// Arrays.asList wraps the single collection, and the copy into an ArrayList matches
			// the merge's parameter type. Unlike the other list callbacks, this one calls setBooks
			// rather than updateBooks.
			ArrayList<BundleProduct> thisarray = new ArrayList<BundleProduct>(Arrays.asList(collection));
			ArrayList<Product> itemArray = gateway.mergeProducts(thisarray, parseResultList);
			adapter.setBooks(itemArray);
			
			
		}
		else {
			Log.d("Gateway-getAllItemsFromCollection", "Error: " + e.getMessage());
			
		}
		   
	}

}
