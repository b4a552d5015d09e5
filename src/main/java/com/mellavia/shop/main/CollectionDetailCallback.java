/*
 * Loads one collection by query and hands it to the detail fragment to display.
 */
package com.mellavia.shop.main;

import android.util.Log;

import com.mellavia.shop.model.BundleProduct;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.List;

class CollectionDetailCallback implements FindCallback<ParseObject> {

	final BookGateway gateway;
	final CollectionDetailListFragment fragment;

	CollectionDetailCallback(BookGateway gateway, CollectionDetailListFragment fragment) {
		this.gateway = gateway;
		this.fragment = fragment;
	}

	@Override
	public void done(List<ParseObject> collectionList, ParseException e) {
		if(e == null)
		{
			// Only the first record is read. If the query returns no rows, or any of the seven
			// required fields is missing, the fragment is never called and stays without a
			// collection; a query error is only logged.
			if(collectionList.size() > 0)
			{
				if( collectionList.get(0).getString("productId") != null && 
						collectionList.get(0).getString("title") != null && 
						collectionList.get(0).getString("descriptionInner") != null &&
						collectionList.get(0).getString("descriptionOuter") != null && 
						collectionList.get(0).get("imageThumb") != null  && 
						collectionList.get(0).get("image") != null &&  
						collectionList.get(0).getList("productBooks") != null)

				{
					BundleProduct bundle= BundleProduct.fromParse(collectionList.get(0));
					fragment.showCollection(bundle);
				}
			}
		}
		else{
			Log.d("Gateway-getAllCategoriesAndSingleItems", "Error: " + e.getMessage());
		}

	}

}
