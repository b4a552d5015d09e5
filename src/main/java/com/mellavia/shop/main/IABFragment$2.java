package com.mellavia.shop.main;

import com.mellavia.shop.customViewClasses.MessageDialog;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.List;

class IABFragment$2
        implements FindCallback<ParseObject> {
    final IABFragment fragment;

    IABFragment$2(IABFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void done(List<ParseObject> codes, ParseException e) {
        if (e == null) {
            if (codes.size() > 0) {
                ParseObject code = codes.get(0);
                String productId = code.getString("ProductID");
                Number redeemCount = code.getNumber("RedeemCount");
                if ((redeemCount != null) && (redeemCount.intValue() > 2)) {
                    MessageDialog.showMessage(this.fragment.getActivity(), "Error", "Code has already been redeemed");
                    return;
                }
                if ((productId == null) || (productId.equalsIgnoreCase(this.fragment.pendingProductId))) {
                    if (redeemCount != null) {
                        code.put("RedeemCount", redeemCount.intValue() + 1);
                    } else {
                        code.put("RedeemCount", 1);
                    }
                    code.put("ProductID", this.fragment.pendingProductId);
                    code.saveInBackground();
                    this.fragment.startDownload(this.fragment.pendingProductId);
                    return;
                }
                MessageDialog.showMessage(this.fragment.getActivity(), "Error", "Code has already been redeemed");
                return;
            }
            MessageDialog.showMessage(this.fragment.getActivity(), "Error", "Code does not exist");
        }
    }
}
