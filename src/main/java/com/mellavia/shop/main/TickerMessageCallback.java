/*
 * Reads the first ticker-message record and passes it to the register/login fragment.
 */
package com.mellavia.shop.main;

import android.util.Log;

import com.mellavia.shop.model.TickerMessage;
import com.mellavia.shop.userProfile.RegisterLoginFragment;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.List;

class TickerMessageCallback implements FindCallback<ParseObject> {

	/**
	 * It must be assigned before done runs, since done calls it whenever rows come back.
	 */
	RegisterLoginFragment fragment;

	@Override
	public void done(final List<ParseObject> itemList, ParseException e) {
		if(e == null)
		{
			if(itemList.size() > 0)
			{
				TickerMessage ticker = null;
				// All three message fields must be present; otherwise the fragment is still
				// called, with a null ticker.
				if (itemList.get(0).getString("Message") != null && 
						itemList.get(0).getString("MessageUSA") != null &&
						itemList.get(0).getString("MessageSamsung") != null)
				{
					ticker = new TickerMessage(itemList.get(0).getString("Message"), itemList.get(0).getString("MessageUSA"), itemList.get(0).getString("MessageSamsung"));
				}
				fragment.showTickerMessage(ticker);
				
			}
		}
		else
		{
			Log.d("Ticker query", "Error: " + e.getMessage());
		}

	}

}
