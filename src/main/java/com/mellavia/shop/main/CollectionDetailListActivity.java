/*
 * Hosts the collection detail fragment in a single-fragment screen and routes screen-level events
 * to it. The fragment is built from the intent: a full collection object if one was passed,
 * otherwise a collection id for the fragment to load itself. In-app purchase results arriving with
 * request code 1001, and the dismissal of a dialog, are both forwarded to whichever fragment sits
 * in the fragment container.
 */
package com.mellavia.shop.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.mellavia.shop.customViewClasses.MessageDialog;
import com.mellavia.shop.model.BundleProduct;
import com.mellavia.shop.utils.ShopUtils;
import com.milero.happystudio.R;
import com.milero.mebooks.AppManager;

import org.json.JSONException;
import org.json.JSONObject;

public class CollectionDetailListActivity extends SingleFragmentActivity implements DialogInterface.OnDismissListener {

    /**
     * Set by createFragment; it stays null if the intent carries neither extra.
     */
    private CollectionDetailListFragment collectionFragment;

    @Override
    protected Fragment createFragment() {

        // A serialized collection wins over an id when both extras are present; with neither, null
        // is returned.
        if (getIntent().hasExtra("com.mellavia.shop.main.SELECTED_COLLECTION")) {
            BundleProduct selectedCollection = (BundleProduct) getIntent()
                    .getSerializableExtra("com.mellavia.shop.main.SELECTED_COLLECTION");
            collectionFragment = CollectionDetailListFragment.createWithCollection(selectedCollection);
        } else if (getIntent().hasExtra("com.mellavia.shop.main.COLLECTION_ID")) {
            String collectionId = getIntent().getStringExtra("com.mellavia.shop.main.COLLECTION_ID");
            collectionFragment = CollectionDetailListFragment.createWithCollectionId(collectionId);
        }

        return (collectionFragment);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The action bar gets an up arrow, a colored background and a transparent icon; the up
        // arrow is handled in onOptionsItemSelected by closing the screen.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.purple_actionBar)));
        getActionBar().setIcon(R.drawable.transparent);
        ShopUtils.applyActionBarFont(this);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {

        super.onPause();
        // The custom exit animation is applied only on layouts that are not extra large.
        if (!AppManager.getInstance().isXlargeLayout()) {
            overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes only reach the superclass. A missing result intent shows a failure
        // dialog, while a non-OK result that carries data is ignored without a message.
        if (requestCode == 1001) {
            if (data != null) {
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

                if (resultCode == RESULT_OK) {
                    try {
                        // The purchase data is parsed as JSON, and its developerPayload is passed
                        // to the fragment; data that fails to parse, or lacks that key, raises
                        // JSONException and shows the failure dialog.
                        JSONObject jo = new JSONObject(purchaseData);
                        String payload = jo.getString("developerPayload");
                        CollectionDetailListFragment fragment = (CollectionDetailListFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
                        if (fragment != null) {
                            fragment.onItemPurchased(payload);
                        }
                    } catch (JSONException e) {
                        new MessageDialog(this, "Something went wrong", "Failed to download item.")
                                .setNegativeButton(android.R.string.ok, null).show();
                        e.printStackTrace();
                    }
                }
            } else {
                new MessageDialog(this, "Something went wrong", "Failed to download item.")
                        .setNegativeButton(android.R.string.ok, null).show();
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Any dialog dismissal reported to this activity triggers a code redemption in the current
        // fragment, if one is attached.
        CollectionDetailListFragment fragment = (CollectionDetailListFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        if (fragment != null) {
            fragment.redeemCode();
        }
    }
}
