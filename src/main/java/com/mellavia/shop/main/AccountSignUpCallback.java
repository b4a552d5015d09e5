/*
 * Receives the outcome of a sign-up and continues the account-creation flow: on success it may
 * start a subscribe task for the email, then asks the gateway to save the purchased book for the
 * new user, and on failure it shows the error on the fragment.
 */
package com.mellavia.shop.main;

import com.mellavia.shop.userProfile.CreateAccountFragment;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

class AccountSignUpCallback implements SignUpCallback {

	final BookGateway gateway;
	final boolean subscribe;
	final String email;
	final CreateAccountFragment fragment;
	final ParseUser user;

	AccountSignUpCallback(final BookGateway gateway, final boolean subscribe, final String email, final CreateAccountFragment fragment, ParseUser user) {
		this.gateway = gateway;
		this.subscribe = subscribe;
		this.email = email;
		this.fragment = fragment;
		this.user = user;
	}

	@Override
	public void done(ParseException e) {
		if (e == null) {
			if(subscribe)
			{
				MailchimpSubscribeTask mailChimpTask = new MailchimpSubscribeTask(gateway, email);
				mailChimpTask.execute();
			}
			gateway.savePurchasedBook(fragment, user);
		} else {
			fragment.showSignUpError(e.getMessage().toString());
		}
	}

}
