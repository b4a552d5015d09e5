/*
 * Queries details for one batch of SKUs off the main thread. Then, on the main thread, stores each
 * price in the fragment's skuPrices by sku. It then either requests the next batch or, once
 * batchOffset reaches the size of pendingSkus, starts PurchasedSkuLoadTask to finish the chain.
 */
package com.mellavia.shop.main;

import android.os.AsyncTask;
import android.util.Log;

import com.mellavia.shop.model.SkuDetail;

import java.util.ArrayList;

/*
 * Task for getting SKU details in background
 * Stores each SKU's price on the fragment
 */
public class SkuDetailsTask extends AsyncTask<ArrayList<String>, Void, ArrayList<SkuDetail>>
{
	final IABFragment fragment;

	protected SkuDetailsTask(IABFragment fragment) 
	{
		this.fragment = fragment;
	}

	@Override
	protected ArrayList<SkuDetail> doInBackground(ArrayList<String>... params) 
	{
		ArrayList<SkuDetail> skuDetails = fetchSkuDetails(params);
		return skuDetails;
	}

	protected ArrayList<SkuDetail> fetchSkuDetails(ArrayList<String>... params)
	{
		// Only the first list argument is queried; any others are ignored.
		ArrayList<SkuDetail> skuDetails = fragment.querySkuDetails(params[0]);
		return skuDetails;
	}

	@Override
	protected void onPostExecute(ArrayList<SkuDetail> skuDetails) 
	{
		applySkuDetails(skuDetails);
	}

	protected void applySkuDetails(ArrayList<SkuDetail> skuDetails)
	{
		super.onPostExecute(skuDetails);

		// If the fragment is hidden the chain stops here: no prices are stored, no further batch
		// is requested and purchases are not loaded.
		if (!fragment.isVisible()) 
		{
			return;
		}

		// A null result stores nothing, but the chain still continues.
		if (skuDetails != null) 
		{
			for (int s=0;s<skuDetails.size();s++)
			{
				Log.d("SKU", skuDetails.get(s).sku + " - " + skuDetails.get(s).price);
				fragment.skuPrices.put(skuDetails.get(s).sku, skuDetails.get(s).price);
			}
		}
		
		if (fragment.batchOffset < fragment.pendingSkus.size())
		{
			fragment.loadNextBatch();
		}
		
		// all batches loaded: retrieve purchases, which then delivers the prices
		else
		{
			new PurchasedSkuLoadTask(fragment).execute();
		}
	}
}
