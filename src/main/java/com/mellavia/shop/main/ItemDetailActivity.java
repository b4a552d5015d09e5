/*
 * Hosts one ItemDetailFragment, built from the intent either from a whole serialized NarratedBook
 * or from a bare item id string, and passes later events to it. The fragment is always looked up
 * in R.id.fragmentContainer. Purchase results for request code 1001 are parsed here, and their
 * developerPayload is forwarded to the fragment as the SKU. Dismissing a dialog that uses this
 * activity as its listener makes the fragment redeem a code. On non-xlarge layouts, pausing plays
 * a custom transition unless animateOnPause was cleared first.
 */
package com.mellavia.shop.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.mellavia.shop.customViewClasses.MessageDialog;
import com.mellavia.shop.model.NarratedBook;
import com.mellavia.shop.utils.ShopUtils;
import com.milero.happystudio.R;
import com.milero.mebooks.AppManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemDetailActivity extends SingleFragmentActivity implements DialogInterface.OnDismissListener
{
 	@Override
	protected Fragment createFragment()
	{
		// Stays null when the intent carries neither extra, so the host gets no fragment.
		ItemDetailFragment fragment = null;

		// The full item wins when both extras are present, because this branch is tested first.
		if (getIntent().hasExtra("com.mellavia.shop.main.SELECTED_ITEM"))
		{
			NarratedBook selectedItem = (NarratedBook) getIntent().getSerializableExtra("com.mellavia.shop.main.SELECTED_ITEM");
			this.getActionBar().setTitle(selectedItem.getTitle());
			fragment = ItemDetailFragment.newInstance(selectedItem);
		}
		else if (getIntent().hasExtra("com.mellavia.shop.main.ITEM_ID"))
		{
			String itemId = getIntent().getStringExtra("com.mellavia.shop.main.ITEM_ID");
			// The title stays blank until the book detail is loaded by id.
			this.getActionBar().setTitle("");
			fragment = ItemDetailFragment.newInstanceById(itemId);
		}

		return fragment;
	}

	/**
	 * The fragment's Read button sets this to false just before starting the reader, so that exit
	 * skips the pause transition.
	 */
	public boolean animateOnPause = true;

	/**
	 * (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.purple_actionBar)));
		getActionBar().setIcon(R.drawable.transparent);
		ShopUtils.applyActionBarFont(this);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1001)
		{
			// A null result is reported as a failure whatever the result code, while a non-null
			// result with a code other than RESULT_OK is ignored.
			if (data != null)
			{
				String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
				if (resultCode == RESULT_OK)
				{
					try
					{
						JSONObject jo = new JSONObject(purchaseData);
						// The payload is used as the SKU, and onItemPurchased compares it with the
						// product id ignoring case.
						String sku = jo.getString("developerPayload");
						ItemDetailFragment fragment = (ItemDetailFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);

						if (fragment != null)
						{
							fragment.onItemPurchased(sku);
						}
					}
					catch (JSONException e)
					{
						new MessageDialog(this, "Something went wrong", "Failed to download item.").setNegativeButton(android.R.string.ok, null).show();

						e.printStackTrace();
					}
				}
			}
			else
			{
				// This reports the same failure as a JSON parse error.
				new MessageDialog(this, "Something went wrong", "Failed to download item.").setNegativeButton(android.R.string.ok, null).show();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		switch (item.getItemId())
		{
			case android.R.id.home:
				// Home closes this activity rather than navigating up.
				finish();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		// just for phones
		if (!AppManager.getInstance().isXlargeLayout() && animateOnPause)
		{
			overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.content.DialogInterface.OnDismissListener#onDismiss(android.content.DialogInterface)
	 */
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		// This fires for every dialog dismissed with this activity as its listener.
		ItemDetailFragment fragment = (ItemDetailFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);

		if (fragment != null)
		{
			fragment.redeemCode();
		}
	}

}
