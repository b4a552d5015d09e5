package com.mellavia.shop.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.widget.ListView;

import com.mellavia.shop.adapter.NavDrawerAdapter;
import com.mellavia.shop.customViewClasses.MessageDialog;
import com.mellavia.shop.services.ChangeFeaturedImageService;
import com.mellavia.shop.userProfile.AgreementFragment;
import com.mellavia.shop.userProfile.ChangePasswordFragment;
import com.mellavia.shop.utils.ShopUtils;
import com.milero.happystudio.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The shop. The drawer switches the category that the ProductListFragment in R.id.frame_container
 * lists; its account rows show their screens over it in R.id.content_account. Opened
 * from the ticker ("ticker" and "category" extras) it lists the category's books tagged with it.
 */
public class ShopActivity extends FragmentActivity implements DialogInterface.OnDismissListener {

	// set when an account was created: the shop shows My Books when it is back
	public static boolean showMyBooksOnResume = false;

	// the drawer's categories, by position, as BookGateway names them
	static final String[] categories = {"Picture Books", "Chapter Books", "Comics", "My Books"};

	DrawerLayout drawerLayout;
	ListView drawerList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.purple_actionBar)));
		getActionBar().setIcon(R.drawable.transparent);
		ShopUtils.applyActionBarFont(this);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerList = (ListView) findViewById(R.id.list_slidermenu);
		drawerList.setAdapter(new NavDrawerAdapter(this));
		drawerList.setOnItemClickListener(new SlideMenuClickListener(this));

		// the catalogue first, then onAllItemsLoaded shows the list
		BookGateway.getInstance(this).loadProducts(this);
	}

	public void onAllItemsLoaded() {
		// a list shown meanwhile (My Books on resume) stays
		if (getSupportFragmentManager().findFragmentById(R.id.frame_container) != null) return;

		// Only the ticker extra decides the path. A ticker without a category extra passes a null
		// category on.
		String ticker = getIntent().getStringExtra("ticker");
		if (ticker != null) {
			String category = getIntent().getStringExtra("category");
			BookGateway.getInstance(this).setCategory(category);
			getActionBar().setTitle(category);
			showList(ProductListFragment.createWithTag(ticker));
		} else {
			// Position 0 is Picture Books.
			showCategory(0);
		}
	}

	public void showCategory(int position) {
		// Pops any account screens first, so a category chosen from the drawer is not left
		// underneath them.
		getSupportFragmentManager().popBackStack("account", FragmentManager.POP_BACK_STACK_INCLUSIVE);
		drawerLayout.closeDrawer(drawerList);
		// the rows after the categories: Create account, Reset password
		if (position >= categories.length) {
			// Example: with four categories, position 4 is Create account (AgreementFragment), and
			// 5 or more is Reset password.
			showAccount(position == categories.length ? new AgreementFragment() : new ChangePasswordFragment());
			return;
		}
		BookGateway.getInstance(this).setCategory(categories[position]);
		getActionBar().setTitle(categories[position]);
		// A new fragment each time. It loads its own list and featured images, and the old one's
		// onDestroy stops the featured service.
		showList(new ProductListFragment());
	}

	private void showList(ProductListFragment fragment) {
		getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
	}

	// the account screens cover the list until Back
	private void showAccount(Fragment fragment) {
		// Named "account", so showCategory can pop all of them at once.
		getSupportFragmentManager().beginTransaction().addToBackStack("account").replace(R.id.content_account, fragment).commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (showMyBooksOnResume) {
			showMyBooksOnResume = false;
			// 3 is My Books in categories, so the two must change together.
			showCategory(3);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the featured turn started by the lists' loadFeatured, whatever fragment is
		// showing.
		stopService(new Intent(this, ChangeFeaturedImageService.class));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				if (drawerLayout.isDrawerOpen(drawerList)) {
					drawerLayout.closeDrawer(drawerList);
				} else {
					drawerLayout.openDrawer(drawerList);
				}
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1001) {
			// No data counts as a failure whatever resultCode says. With data, only RESULT_OK goes
			// on, and any other code shows nothing.
			if (data != null) {
				if (resultCode == RESULT_OK) {
					try {
						JSONObject jo = new JSONObject(data.getStringExtra("INAPP_PURCHASE_DATA"));
						// The list in frame_container gets the payload. If no list is showing, the
						// purchase is not passed on.
						ProductListFragment fragment = (ProductListFragment) getSupportFragmentManager().findFragmentById(R.id.frame_container);
						if (fragment != null) {
							fragment.onItemPurchased(jo.getString("developerPayload"));
						}
					} catch (JSONException e) {
						new MessageDialog(this, "Something went wrong", "Failed to download item.").setNegativeButton(android.R.string.ok, null).show();
					}
				}
			} else {
				new MessageDialog(this, "Something went wrong", "Failed to download item.").setNegativeButton(android.R.string.ok, null).show();
			}
		}
	}

	/**
	 * UnlockDialog's redeem: the list's fragment redeems the typed code
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Runs on every dismiss of a dialog that has this activity as its listener.
		ProductListFragment fragment = (ProductListFragment) getSupportFragmentManager().findFragmentById(R.id.frame_container);
		if (fragment != null) {
			fragment.redeemCode();
		}
	}
}
