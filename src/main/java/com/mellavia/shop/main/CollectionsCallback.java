/*
 * Filters the fetched collections down to complete ones, then passes them with the adapter to the
 * gateway's book-excluding load, so the next stage can fill the list.
 */
package com.mellavia.shop.main;

import android.util.Log;

import com.mellavia.shop.adapter.BookListAdapter;
import com.mellavia.shop.model.BundleProduct;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.List;

class CollectionsCallback implements FindCallback<ParseObject>{

	final BookGateway gateway;
	final BookListAdapter  adapter;

	CollectionsCallback(BookGateway gateway, BookListAdapter  adapter) {
		this.gateway = gateway;
		this.adapter = adapter;
	}

	@Override
	public void done(final List<ParseObject> collectionList, ParseException e) {
		if(e == null)
		{


			//Loading the list of all collections
			ArrayList<BundleProduct> collectionsArray = new ArrayList<BundleProduct>();


			for (int i = 0; i < collectionList.size(); i++) {
				// A collection is kept only when all seven fields are present. An incomplete
				// record is dropped silently, so even an empty result moves on to the book load
				// with an empty list.
				if( collectionList.get(i).getString("productId") != null && 
						collectionList.get(i).getString("title") != null && 
						collectionList.get(i).getString("descriptionInner") != null && 
						collectionList.get(i).getString("descriptionOuter") != null && 
						collectionList.get(i).get("imageThumb") != null  && 
						collectionList.get(i).get("image") != null &&  
						collectionList.get(i).getList("productBooks") != null)
				{
					collectionsArray.add(BundleProduct.fromParse(collectionList.get(i)));
				}



			}

			gateway.loadBooksExcluding(adapter, collectionsArray);
		}
		else {
			// On error the chain stops here: the book load is not started, and the adapter is not
			// updated.
			Log.d("Gateway-getAllCategoriesAndSingleItems", "Error: " + e.getMessage());

		}
	}

}
