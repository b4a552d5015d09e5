package com.mellavia.shop.userProfile;

import android.support.v4.app.Fragment;

import com.mellavia.shop.model.TickerMessage;

/**
 * Keeps the ticker message the Ticker query (TickerMessageCallback) hands it; null when the row lacks one
 * of its three texts.
 */
public class RegisterLoginFragment extends Fragment {

	TickerMessage tickerMessage;

	public void showTickerMessage(TickerMessage ticker) {
		// Replaces any earlier message, with null as well.
		tickerMessage = ticker;
	}
}
