package com.mellavia.shop.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.milero.happystudio.R;

/**
 * The dialog of an item's price button (IABFragment.showUnlockDialog, which sets itself as the
 * target fragment). Buy asks billing for the buy intent of the pending product; the result comes
 * back to the activity's onActivityResult (request 1001) with the sku as developer payload.
 * Redeem hands the dialog to the activity as its OnDismissListener, which runs the fragment's
 * redeemCode on the text of codeInput.
 */
public class UnlockDialog extends DialogFragment {

	EditText codeInput;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View v = getActivity().getLayoutInflater().inflate(R.layout.unlock_dialog, null);
		codeInput = (EditText) v.findViewById(R.id.codeInput);

		return new AlertDialog.Builder(getActivity())
				.setTitle("Unlock")
				.setView(v)
				.setPositiveButton("Buy", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						buy();
					}
				})
				.setNeutralButton("Redeem code", new DialogInterface.OnClickListener() {
					// The activity must implement OnDismissListener, or this cast throws.
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((DialogInterface.OnDismissListener) getActivity()).onDismiss(dialog);
					}
				})
				.create();
	}

	private void buy() {
		IABFragment fragment = (IABFragment) getTargetFragment();
		// Without a bound billing service, Buy does nothing.
		if (fragment.billingService != null) {
			try {
				// API version 3; the pending product id is both the sku and the developer payload
				// that onActivityResult reads back.
				Bundle buyIntentBundle = fragment.billingService.getBuyIntent(3, getActivity().getPackageName(),
						fragment.pendingProductId, "inapp", fragment.pendingProductId);
				// 0 is success; any other code starts no purchase and shows nothing.
				if (buyIntentBundle.getInt("RESPONSE_CODE") == 0) {
					PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
					// 1001 is the request code onActivityResult checks; the three zeros change no
					// intent flags.
					getActivity().startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
				}
			} catch (Exception e) {
				Log.e("UnlockDialog", "Failed to start the purchase: " + e.toString());
			}
		}
	}
}
