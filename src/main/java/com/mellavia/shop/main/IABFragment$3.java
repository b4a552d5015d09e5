package com.mellavia.shop.main;

import com.mellavia.shop.model.Product;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

class IABFragment$3 implements LogInCallback {
    final IABFragment fragment;
    final Product product;

    IABFragment$3(IABFragment fragment, Product product) {
        this.fragment = fragment;
        this.product = product;
    }

    @Override
    public void done(ParseUser user, ParseException e) {
        if (e != null)
            return;
        IABFragment.savePurchaseFor(this.fragment, user, this.product);
    }
}
