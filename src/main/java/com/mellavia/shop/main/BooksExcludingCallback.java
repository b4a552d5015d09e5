/*
 * Adds single books to a list that already holds earlier products, then refreshes the adapter with
 * the merged result.
 */
package com.mellavia.shop.main;

import android.util.Log;

import com.mellavia.shop.adapter.BookListAdapter;
import com.mellavia.shop.model.NarratedBook;
import com.mellavia.shop.model.Product;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.List;

class BooksExcludingCallback implements FindCallback<ParseObject> {

	final BookGateway gateway;
	/**
	 * Raw list of products gathered before this query; it is passed as the first argument of the
	 * merge with the new books.
	 */
	final ArrayList existingBooks;
	final BookListAdapter adapter;

	BooksExcludingCallback(BookGateway gateway, ArrayList existingBooks, BookListAdapter adapter){
		this.gateway = gateway;
		this.existingBooks = existingBooks;
		this.adapter = adapter;
		
	}
	
	@Override
	public void done(List<ParseObject> itemList, ParseException e) {
		if(e == null)
		{
			// An empty result leaves the adapter untouched, as does a failed query, which is only
			// logged.
			if(itemList.size() > 0)
			{
				ArrayList<NarratedBook> thisarray = new ArrayList<NarratedBook>();	
				for (int i = 0; i < itemList.size(); i++) {
					// Books without a product id, or whose id contains "Free", are left out.
					if (itemList.get(i).getString("productId") != null && 
							!itemList.get(i).getString("productId").contains("Free"))
					{
						thisarray.add(NarratedBook.fromParse(itemList.get(i)));
					}
				}
				
				ArrayList<Product> itemArray = gateway.mergeProducts(existingBooks, thisarray);
				adapter.updateBooks(itemArray);
			}
		}
		else {
			Log.d("Gateway-getSingleBooks", "Error: " + e.getMessage());

		}

	}

}
