/*
 * Turns the result of a single-book lookup into the item shown by the detail fragment, and reports
 * that the item was not found when the query fails, returns nothing or the book is unsuitable.
 */
package com.mellavia.shop.main;

import android.util.Log;

import com.mellavia.shop.model.NarratedBook;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.List;

class BookDetailCallback implements FindCallback<ParseObject>{
	
	final BookGateway gateway;
	final ItemDetailFragment fragment;
	
	BookDetailCallback(BookGateway gateway, ItemDetailFragment fragment) {
		this.gateway = gateway;
		this.fragment = fragment;
	}
	
	@Override
	public void done(List<ParseObject> itemList, ParseException e) {
		if(e == null)
		{
			if(itemList.size() > 0)
			{
				// Only the first result is used, and a row with no product id, or whose id
				// contains "Free", is treated as not found rather than shown.
				if(itemList.get(0).getString("productId") != null && !itemList.get(0).getString("productId").contains("Free"))
				{
					NarratedBook item = NarratedBook.fromParse(itemList.get(0));
					fragment.setItem(item);
				}
				else {
					fragment.showMessage("Error", "Item not found..");
				}
			}
			else
			{
				fragment.showMessage("Error", "Item not found.");
			}
		}
		else {
			Log.d("Gateway-getSingleBooks", "Error: " + e.getMessage());
			fragment.showMessage("Error", "Item not found.");
		}
	}

}
