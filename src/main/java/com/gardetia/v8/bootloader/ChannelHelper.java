/*
 * A single instance carries the channel's exit, which does nothing; the static payment call
 * ignores its order and only shows a long toast on the application context.
 */
package com.gardetia.v8.bootloader;

import android.app.Activity;
import android.widget.Toast;

import com.gardetia.v8.gamesdk.data.GardetiaPaymentOrder;

/**
 * The channel's part of the app. This build's channel SDK is the TV SDK stand-in, which has
 * nothing to close; its payment is a billing service that is not rebuilt here (see StartPayActivity).
 */
public class ChannelHelper {

    /**
     * Made when the class loads, so getInstance never gives null.
     */
    private static final ChannelHelper sInstance = new ChannelHelper();

    public static ChannelHelper getInstance() {
        return sInstance;
    }

    public void exit() {
    }

    /**
     * Stand-in for the channel's own payment, a billing service that is not rebuilt: it tells the
     * user that the order stays unpaid and starts nothing.
     */
    public static void StartPayActivity(Activity activity, GardetiaPaymentOrder order) {
        Toast.makeText(activity.getApplicationContext(), "渠道支付不可用，订单未支付。", Toast.LENGTH_LONG).show();
    }
}
