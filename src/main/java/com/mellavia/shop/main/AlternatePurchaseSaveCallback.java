/*
 * Ends the account-creation flow once an alternate purchase has been saved: success tells the
 * fragment to finish account creation, and failure shows the save error's message instead.
 */
package com.mellavia.shop.main;

import com.mellavia.shop.userProfile.CreateAccountFragment;
import com.parse.ParseException;
import com.parse.SaveCallback;

class AlternatePurchaseSaveCallback implements SaveCallback{

	final BookGateway gateway;
	final CreateAccountFragment fragment;

	AlternatePurchaseSaveCallback(BookGateway gateway, CreateAccountFragment fragment) {
		this.gateway = gateway;
		this.fragment = fragment;
	}


	@Override
	public void done(ParseException e) {
		if (e == null) {
			fragment.finishAccountCreation();
		} else {
			fragment.showSignUpError(e.getMessage());
		}
	}

}
