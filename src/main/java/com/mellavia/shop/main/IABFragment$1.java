package com.mellavia.shop.main;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

class IABFragment$1 implements ServiceConnection {
    final IABFragment fragment;

    IABFragment$1(IABFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        this.fragment.billingService = IInAppBillingService.Stub.asInterface(service);
        Log.d("****Servicio conectado*****", "CONECTADO******");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        this.fragment.billingService = null;
    }
}
