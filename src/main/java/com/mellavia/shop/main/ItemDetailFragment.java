/*
 * Shows one NarratedBook and drives its single action button through read, delete, download,
 * waiting and price states. The code reuses the item's flags as state: locked means ready to read,
 * free means installed, new means downloading, featured means waiting in the queue, and bundle or
 * previewable means owned. The item comes either from the arguments or by id through BookGateway.
 * onSkuDetailsLoaded folds in price, ownership, wish list, downloaded and queue state, then calls
 * showItem. The download, install, ready and delete callbacks update both the flags and the button
 * as those events arrive. showItem and the click handler check the flags in the same priority
 * order, so the two stay consistent.
 */
package com.mellavia.shop.main;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mellavia.shop.customViewClasses.MessageDialog;
import com.mellavia.shop.model.DownloadedProduct;
import com.mellavia.shop.model.NarratedBook;
import com.mellavia.shop.model.Product;
import com.mellavia.shop.model.ProductQueue;
import com.mellavia.shop.services.DeleteBookService;
import com.mellavia.shop.services.DownloadBookService;
import com.milero.happystudio.R;
import com.milero.mebooks.Analytics;
import com.milero.mebooks.AppManager;
import com.milero.mebooks.MeBooks;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedList;

public class ItemDetailFragment extends IABFragment
{

	RelativeLayout loadingLayout;
	ImageView coverImage;
	TextView titleView;
	TextView authorView;
	TextView descriptionView;
	TextView publisherView;
	TextView voiceView;
	Button actionButton;
	/**
	 * This is null after newInstanceById until setItem supplies the loaded book.
	 */
	NarratedBook item;
	/**
	 * This is only set when the fragment was created by id.
	 */
	String itemId;

	/**
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Along with onResume, this keeps showDeleteButtons false only while this fragment is
		// resumed.
		showDeleteButtons = true;
	}

	/**
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		fragmentType = "ItemDetailFragment";
		showDeleteButtons = false;
	}

	public void onDownloadFinished(String productId, String result)
	{
		// Most callbacks assume item is set; only onDownloadProgress guards against null.
		if (productId.equalsIgnoreCase(item.getProductId()))
		{
			// A finished download clears new and marks the item owned, so showItem would now offer
			// Download.
			item.setNew(false);
			item.setBundle(true);
			item.setUnlockLabel("Download");
			actionButton.setText("Download");
			MessageDialog.showMessage(getActivity(), "Me Books", result);
		}

		// This is set even when the finished product is a different one.
		refreshOnResume = true;
	}

	public void onDownloadStarted(String productId)
	{
		if (productId.equalsIgnoreCase(item.getProductId()))
		{
			// Featured is cleared because the item has left the waiting part of the queue.
			item.setUnlockLabel("Downloading");
			item.setNew(true);
			item.setFeatured(false);
			actionButton.setBackgroundResource(R.drawable.boton_precio_azul);
			actionButton.setTextColor(Color.WHITE);
			actionButton.setText("Downloading");
		}
	}

	public void onBookReady(String productId)
	{
		if (productId.equalsIgnoreCase(item.getProductId()))
		{
			// Locked has the top priority in showItem and in the click handler, so the button
			// becomes Read.
			item.setPurchased(false);
			item.setFree(true);
			item.setFeatured(false);
			item.setLocked(true);

			actionButton.setBackgroundResource(R.drawable.boton_precio_read);
			actionButton.setTextColor(Color.WHITE);
			actionButton.setText("Read");
		}

		refreshOnResume = true;
	}

	public void onInstallStarted(String productId)
	{
		if (productId.equalsIgnoreCase(item.getProductId()))
		{
			item.setNew(false);
			// Setting purchased blocks the download and buy branch of the click handler while
			// installing.
			item.setPurchased(true);

			actionButton.setBackgroundResource(R.drawable.boton_precio_azul);
			actionButton.setTextColor(Color.WHITE);
			actionButton.setText("Installing");
		}
	}

	public void onDownloadProgress(int percent, String productId)
	{
		if (item != null)
		{
			if (productId.equalsIgnoreCase(item.getProductId()))
			{
				item.setNew(true);
				actionButton.setBackgroundResource(R.drawable.boton_precio_azul);
				actionButton.setTextColor(Color.WHITE);
				// For example, percent 42 is shown as "42%".
				actionButton.setText(percent + "%");
			}
		}
	}

	public void onBookDeleted()
	{
		// There is no product id check here, so this applies to whichever item is shown.
		item.setUnlockLabel("Download");

		item.setFree(false);
		// This clears the hidden flag that the Delete tap set while deletion was in progress.
		item.setHidden(false);

		actionButton.setBackgroundResource(R.drawable.boton_precio_azul);
		actionButton.setTextColor(Color.WHITE);
		actionButton.setText("Download");
		refreshOnResume = true;
	}

	public static ItemDetailFragment newInstance(NarratedBook item)
	{
		Bundle arguments = new Bundle();
		// Read back under the same key in onCreate.
		arguments.putSerializable("selected_item", item);

		ItemDetailFragment fragment = new ItemDetailFragment();
		fragment.setArguments(arguments);

		return fragment;
	}

	public static ItemDetailFragment newInstanceById(String id)
	{
		Bundle arguments = new Bundle();
		// The id is stored with putSerializable but read back with getString in onCreate.
		arguments.putSerializable("item_id", id);

		ItemDetailFragment fragment = new ItemDetailFragment();
		fragment.setArguments(arguments);

		return fragment;
	}

	/*
	 * (non-Javadoc)
	 * @see com.mellavia.shop.main.IABFragment#onSkuDetailsLoaded(java.util.Hashtable, java.util.ArrayList)
	 */
	@Override
	void onSkuDetailsLoaded(Hashtable<String, String> skuDetails, ArrayList<String> ownerItems)
	{
		// Prices are keyed by the lowercased product id, the same form setItem registers as
		// pending, so "Book_01" is looked up as "book_01".
		String sku = item.getProductId().toLowerCase();
		String skuPrice = skuDetails.get(sku);

		// Set price
		if (skuPrice != null)
		{
			actionButton.setText(skuPrice);
			// Storing the price as the unlock label lets showItem's fallback branch display it.
			item.setUnlockLabel(skuPrice);
		}
		// Each later check overwrites the button set by an earlier one, in the order price, owned,
		// wish list, downloaded, queue; for example, an owned book that is already downloaded ends
		// on Delete.
		for (int i = 0; i < ownerItems.size(); i++)
		{
			if (item.getProductId().equalsIgnoreCase(ownerItems.get(i)))
			{
				item.setBundle(true);
				actionButton.setBackgroundResource(R.drawable.boton_precio_azul);
				actionButton.setTextColor(Color.WHITE);
				actionButton.setText("Download");
				break;
			}
		}
		ArrayList<String> onWishList = AppManager.getInstance().wishList;
		for (int i = 0; i < onWishList.size(); i++)
		{
			if (item.getProductId().equalsIgnoreCase(onWishList.get(i)))
			{
				item.setPreviewable(true);

				actionButton.setBackgroundResource(R.drawable.boton_precio_azul);
				actionButton.setTextColor(Color.WHITE);
				actionButton.setText("Download");
				break;
			}
		}
		ArrayList<DownloadedProduct> downloadedItems = AppManager.getInstance().downloadedProducts;
		for (int i = 0; i < downloadedItems.size(); i++)
		{
			if (item.getProductId().equalsIgnoreCase(downloadedItems.get(i).getProductId()))
			{
				item.setFree(true);

				actionButton.setBackgroundResource(R.drawable.boton_precio_installed);
				actionButton.setTextColor(getResources().getColor(R.color.grey_installed_button));
				actionButton.setText("Delete");
				break;
			}
		}
		// The head of the queue is treated as the one downloading, and entries from index 1 on as
		// waiting.
		Product nextProduct = ProductQueue.getInstance().peek();
		if (nextProduct != null)
		{
			if (nextProduct.getProductId().equalsIgnoreCase(item.getProductId()))
			{
				item.setNew(true);
				actionButton.setText("Downloading");
				actionButton.setBackgroundResource(R.drawable.boton_precio_azul);
				actionButton.setTextColor(Color.WHITE);
			}
			else
			{
				LinkedList<Product> products = ProductQueue.getInstance().getQueue();

				if (products.size() > 1)
				{
					for (int i = 1; i < products.size(); i++)
					{
						if (item.getProductId().equalsIgnoreCase(products.get(i).getProductId()))
						{
							item.setFeatured(true);
							actionButton.setText("Waiting");
							actionButton.setBackgroundResource(R.drawable.boton_precio_rosa);
							actionButton.setTextColor(Color.WHITE);
							break;
						}
					}
				}
			}
		}

		// showItem re-renders from the flags that were just set and rebinds the click handler.
		showItem();
	}

	/*
	 * (non-Javadoc)
	 * @see com.mellavia.shop.main.IABFragment#onItemPurchased(java.lang.String)
	 */
	@Override
	public void onItemPurchased(String sku)
	{
		if (item != null)
		{
			if (item.getProductId().equalsIgnoreCase(sku))
			{
				actionButton.setText("Purchasing");

				actionButton.setBackgroundResource(R.drawable.boton_precio_azul);
				actionButton.setTextColor(Color.WHITE);
				// Only the button text shows Purchasing here; the unlock label is not changed.
				purchaseItem(item);
				refreshOnResume = true;
				Log.e("ProductListFragment", "Item purchased: " + sku);
			}
		}
	}

	private void showItem()
	{

		// The views from onCreateView must exist, so this must run after onCreateView.
		loadingLayout.setVisibility(View.GONE);

		// Set values from item
		Picasso.with(getActivity()).load(item.getImage()).into(coverImage);
		titleView.setText(item.getTitle());
		authorView.setText(item.getAuthor());
		descriptionView.setText(item.getDescription());
		publisherView.setText(item.getPublisher());
		voiceView.setText(item.getNarration());

		// Active read button
		if (item.isLocked())
		{
			item.setLocked(true);
			actionButton.setBackgroundResource(R.drawable.boton_precio_read);
			actionButton.setTextColor(Color.WHITE);
			actionButton.setText("Read");
		}
		// Active delete button
		else if (item.isFree())
		{
			actionButton.setBackgroundResource(R.drawable.boton_precio_installed);
			actionButton.setTextColor(getResources().getColor(R.color.grey_installed_button));
			actionButton.setText("Delete");
		}
		// If is not processing
		else if (!item.isNew())
		{
			// Show waiting button
			if (item.isFeatured())
			{
				actionButton.setBackgroundResource(R.drawable.boton_precio_rosa);
				actionButton.setTextColor(Color.WHITE);
				actionButton.setText("Waiting");
			}
			// Show download button
			else if (item.isBundle() || item.isPreviewable())
			{
				actionButton.setBackgroundResource(R.drawable.boton_precio_azul);
				actionButton.setTextColor(Color.WHITE);
				actionButton.setText("Download");
			}
			// Show delete button
			else if (item.isFree())
			{
				actionButton.setBackgroundResource(R.drawable.boton_precio_installed);
				actionButton.setTextColor(getResources().getColor(R.color.grey_installed_button));
				actionButton.setText("Delete");
			}
			// Show price button
			else
			{
				actionButton.setText(item.getUnlockLabel());
			}
		}

		// Captured so the anonymous listener can reach the fragment's fields.
		final ItemDetailFragment fragment = this;

		// Button action: read, delete, download or buy
		actionButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				// This follows showItem's priority: read, then delete, then download or buy only
				// when nothing is in progress.
				if (fragment.item.isLocked())
				{
					Intent intent = new Intent(fragment.getActivity(), MeBooks.class);
					// Together these flags clear the existing task, so this screen does not remain
					// beneath the reader.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					intent.putExtra("com.milero.mebooks.EXTRA_OPEN_PRODUCT_ID", fragment.item.getProductId());
					intent.putExtra("com.milero.mebooks.EXTRA_OPEN_IS_COMIC", fragment.item.isComic());
					((ItemDetailActivity) fragment.getActivity()).animateOnPause = false;
					fragment.startActivity(intent);
				}
				else if (fragment.item.isFree())
				{
					Analytics.trackEvent("Shop Item Delete Button", "Tap", "Delete button tapped: " + fragment.item.getTitle());

					fragment.item.setUnlockLabel("Deleting");
					// Hidden marks the deletion as in progress until onBookDeleted clears it.
					fragment.item.setHidden(true);
					fragment.actionButton.setText("Deleting");

					Intent intent = new Intent(fragment.getActivity(), DeleteBookService.class);
					intent.putExtra("PRODUCT_ID", fragment.item.getProductId());
					intent.putExtra("PRODUCT_TYPE", fragment.item.getCategory());
					fragment.getActivity().startService(intent);
				}
				else if (!fragment.item.getUnlockLabel().equalsIgnoreCase("They're all yours now")
						&& !fragment.item.getUnlockLabel().equalsIgnoreCase("Purchasing") && !fragment.item.isNew()
						&& !fragment.item.isPurchased() && !fragment.item.isFeatured())
				{
					if (fragment.item.isBundle() || fragment.item.isPreviewable())
					{
						fragment.item.setUnlockLabel("Downloading");

						fragment.actionButton.setText("Downloading");
						fragment.startDownload(fragment.item.getProductId());
					}
					else
					{
						// While the label reads "Loading", a tap does nothing.
						if (!fragment.item.getUnlockLabel().equalsIgnoreCase("Loading"))
						{
							Analytics.trackEvent("Shop Item Price Button", "Tap", "Item price button tapped: " + fragment.item.getTitle());

							fragment.showUnlockDialog(fragment.item.getProductId());
							Log.e("SKU want to buy", fragment.item.getProductId());
						}
					}
				}
			}
		});
	}

	/*
	 * (non-Javadoc)
	 * @see com.mellavia.shop.main.IABFragment#startDownload(java.lang.String)
	 */
	@Override
	public void startDownload(String sku)
	{
		// A non-empty queue means a download is running, so the item is only queued as waiting and
		// the service is not started again.
		if (ProductQueue.getInstance().hasItems())
		{
			item.setFeatured(true);
			actionButton.setText("Waiting");
			actionButton.setBackgroundResource(R.drawable.boton_precio_rosa);
			actionButton.setTextColor(Color.WHITE);
			ProductQueue.getInstance().enqueue(item);
			refreshOnResume = true;
		}
		else
		{
			item.setNew(true);
			item.setFeatured(false);
			actionButton.setText("Downloading");
			actionButton.setBackgroundResource(R.drawable.boton_precio_azul);
			actionButton.setTextColor(Color.WHITE);
			// With an empty queue, the item becomes the head and the service is started to process
			// it.
			ProductQueue.getInstance().enqueue(item);
			Intent intent = new Intent(getActivity(), DownloadBookService.class);
			getActivity().startService(intent);
		}
	}

	public void setItem(NarratedBook item)
	{
		this.item = item;
		getActivity().getActionBar().setTitle(this.item.getTitle());

		// This registers the lowercased product id as the only pending SKU, the key form
		// onSkuDetailsLoaded expects.
		this.setPendingSkus(new ArrayList<String>(Arrays.asList(this.item.getProductId().toLowerCase())));
	}

	public void showMessage(String title, String message)
	{
		MessageDialog.showMessage(getActivity(), title, message);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Analytics.trackScreen("Shop item detail");
		// Both factory methods set arguments, so one of these keys is normally present.
		if (getArguments().containsKey("selected_item"))
		{
			item = (NarratedBook) getArguments().getSerializable("selected_item");
		}
		else if (getArguments().containsKey("item_id"))
		{
			itemId = getArguments().getString("item_id");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.book_detail, container, false);

		loadingLayout = (RelativeLayout) v.findViewById(R.id.loading_layout);
		coverImage = (ImageView) v.findViewById(R.id.image_detail);
		titleView = (TextView) v.findViewById(R.id.titulo_book);
		authorView = (TextView) v.findViewById(R.id.autor);
		descriptionView = (TextView) v.findViewById(R.id.descripcion);
		publisherView = (TextView) v.findViewById(R.id.publisher);
		voiceView = (TextView) v.findViewById(R.id.voice);
		actionButton = (Button) v.findViewById(R.id.boton_precio);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		if (item != null)
		{
			getActivity().getActionBar().setTitle(item.getTitle());
			// A full item can be shown at once without waiting for SKU details.
			showItem();
		}
		else if (itemId != null)
		{
			getActivity().getActionBar().setTitle("");
			// Without an item, only the id is known, so the book detail is loaded through
			// BookGateway with this fragment passed in.
			BookGateway.getInstance(getActivity()).loadBookDetail(this, itemId);
		}
	}
}
