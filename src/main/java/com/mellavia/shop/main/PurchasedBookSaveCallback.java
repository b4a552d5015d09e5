/*
 * Middle step of account creation: once the purchased book has been saved for the user, it asks
 * the gateway to save the alternate purchase, and on failure it shows the error on the fragment
 * instead.
 */
package com.mellavia.shop.main;

import com.mellavia.shop.userProfile.CreateAccountFragment;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

class PurchasedBookSaveCallback implements SaveCallback{

	final BookGateway gateway;
	final CreateAccountFragment fragment;
	final ParseUser user;

	PurchasedBookSaveCallback(BookGateway gateway, CreateAccountFragment fragment, ParseUser user) {
		this.gateway = gateway;
		this.fragment = fragment;
		this.user = user;
	}

	@Override
	public void done(ParseException e) {
		if (e == null) {
			gateway.saveAlternatePurchase(fragment, user);
		} else {
			fragment.showSignUpError(e.getMessage());
		}

	}

}
