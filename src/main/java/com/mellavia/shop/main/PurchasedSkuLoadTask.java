/*
 * Fetches the owned SKUs off the main thread through IABFragment.fetchOwnedPurchasesOf. Then, on
 * the main thread, passes them with the fragment's collected skuPrices to onSkuDetailsLoaded.
 */
package com.mellavia.shop.main;

import android.os.AsyncTask;

import java.util.ArrayList;

/**
 * loads a user's purchased SKUs
 */
public class PurchasedSkuLoadTask extends AsyncTask<Void, Void, Void> 
{
	final IABFragment fragment;
	/**
	 * Written on the background thread and read in onPostExecute after the background work ends.
	 */
	ArrayList<String> purchasedSkus;

	public PurchasedSkuLoadTask(IABFragment fragment) 
	{
		this.fragment = fragment;
	}

	@Override
	protected Void doInBackground(Void... params) 
	{
		loadPurchases();
		return null;
	}

	@Override
	protected void onPostExecute(Void empty) 
	{
		deliverResult();
	}

	protected Void loadPurchases(Void... params)
	{
		purchasedSkus = IABFragment.fetchOwnedPurchasesOf(fragment);
		return null;
	}

	protected void deliverResult()
	{
		super.onPostExecute(null);

		fragment.onSkuDetailsLoaded(fragment.skuPrices, purchasedSkus);
	}
}
