/*
 * Shows a product list with a header of featured images, built for either a tag from the arguments
 * or the current category. onActivityCreated wires the adapter, registers a receiver that loads
 * the featured image at each broadcast index, asks BookGateway to start the featured images and
 * schedules BannerFlipTask; onDestroy cancels the timer, drops the receiver and stops the service
 * in turn. Owned purchases are fetched at most once per fragment through PurchasedSkuLoadTask and
 * come back in onSkuDetailsLoaded.
 */
package com.mellavia.shop.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.mellavia.shop.adapter.BookListAdapter;
import com.mellavia.shop.model.ActionPreview;
import com.mellavia.shop.model.BundleProduct;
import com.mellavia.shop.model.Product;
import com.mellavia.shop.services.ChangeFeaturedImageService;
import com.milero.happystudio.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Timer;

/**
 * The shop's list of the current category (collections first, then the single books), or, made
 * with a tag, of the books whose tags hold it. BannerFlipTask flips the banner above the list; the
 * list header shows the category's featured images in the turn ChangeFeaturedImageService gives.
 */
public class ProductListFragment extends IABFragment {

	Handler handler = new Handler();
	View rootView;
	int position = 0;
	private View headerView;
	private Timer bannerTimer;
	private BroadcastReceiver featuredReceiver;
	private boolean ownedProductsRequested = false;

	/**
	 * The tag goes into the arguments bundle, so onActivityCreated picks the tagged adapter by the
	 * "tag" key.
	 */
	public static ProductListFragment createWithTag(String tag) {
		Bundle args = new Bundle();
		args.putString("tag", tag);

		ProductListFragment fragment = new ProductListFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onResume() {
		super.onResume();
		fragmentType = "ProductListFragment";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.product_list, container, false);
		// Inflated without a parent because the ListView only exists after onCreateView returns;
		// it is attached in onActivityCreated.
		headerView = View.inflate(getActivity(), R.layout.header_collection, null);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Not selectable, so taps on the header do not reach onListItemClick; it goes in before
		// setListAdapter, the order older ListView versions require.
		getListView().addHeaderView(headerView, null, false);
		if (getArguments() != null && getArguments().containsKey("tag")) {
			adapter = new BookListAdapter(getActivity(), this, getArguments().getString("tag"));
		} else {
			adapter = new BookListAdapter(this, getActivity());
		}
		setListAdapter(adapter);

		featuredReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A missing extra reads as 0; an index at or past the featured list's size is
				// ignored and the spinner stays.
				int index = intent.getIntExtra("com.mellavia.mebooks.intent.CURRENT_INDEX_FEATURED_IMAGE", 0);
				ArrayList<ActionPreview> featured = BookGateway.getBooksForCategory();
				if (featured != null && index < featured.size()) {
					headerView.findViewById(R.id.featured_progressbar).setVisibility(View.GONE);
					Picasso.with(getActivity())
							.load(featured.get(index).getPreview())
							.into((ImageView) headerView.findViewById(R.id.featured_image));
				}
			}
		};
		// Registered on the activity, so onDestroy unregisters it through the same activity.
		getActivity().registerReceiver(featuredReceiver, new IntentFilter("com.mellavia.mebooks.intent.action.CHANGE_FEATURED_IMAGE"));
		BookGateway.getInstance(getActivity()).loadFeatured();

		bannerTimer = new Timer();
		// First flip after 5 s, then every 5 s, on the Timer's own thread.
		bannerTimer.scheduleAtFixedRate(new BannerFlipTask(this), 5000, 5000);
	}

	@Override
	public void onListItemClick(ListView l, View v, int listPosition, long id) {
		// listPosition counts header rows too: with the one header, row 1 opens item 0.
		openItem(listPosition - l.getHeaderViewsCount());
	}

	/**
	 * opens a collection in CollectionDetailListActivity, a book in ItemDetailActivity
	 */
	public void openItem(int pos) {
		Product product = adapter.getBook(pos);
		Intent intent;
		if (product instanceof BundleProduct) {
			intent = new Intent(getActivity(), CollectionDetailListActivity.class);
			intent.putExtra("com.mellavia.shop.main.SELECTED_COLLECTION", product);
		} else {
			intent = new Intent(getActivity(), ItemDetailActivity.class);
			intent.putExtra("com.mellavia.shop.main.SELECTED_ITEM", product);
		}
		startActivity(intent);
	}

	/**
	 * My Books came back empty: asks billing for the products bought on this device, once
	 */
	public void loadOwnedProducts() {
		if (!ownedProductsRequested) {
			ownedProductsRequested = true;
			new PurchasedSkuLoadTask(this).execute();
		}
	}

	@Override
	void onSkuDetailsLoaded(Hashtable<String, String> skuPrices, ArrayList<String> purchasedSkus) {
		// An empty adapter that asked for owned products and got at least one sku is filled with
		// those books by id; any other result only applies prices and owned marks to the rows
		// shown.
		if (ownedProductsRequested && adapter.getBooks() == null && purchasedSkus.size() > 0) {
			BookGateway.getInstance(getActivity()).loadBooksByIds(adapter, purchasedSkus);
		} else {
			adapter.applyStatusUpdates(skuPrices, purchasedSkus);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		bannerTimer.cancel();
		getActivity().unregisterReceiver(featuredReceiver);
		// the next list's loadFeatured starts the turn again from its first image
		getActivity().stopService(new Intent(getActivity(), ChangeFeaturedImageService.class));
	}
}
