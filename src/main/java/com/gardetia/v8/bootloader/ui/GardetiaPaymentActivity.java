/*
 * Reads the order from the "order" extra only to log it, then shows a dialog that back and outside
 * taps cannot close; its only way out is ok, which calls BaseActivity's BackToDefaultPlugin.
 */
package com.gardetia.v8.bootloader.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.gardetia.v8.gamesdk.data.GardetiaPaymentOrder;

/**
 * Billing stand-in: the host's payment screen. A payment service is not rebuilt here, so every
 * order it receives stays unpaid; ok goes back to the default plug-in.
 */
public class GardetiaPaymentActivity extends BaseActivity {

    private static final String TAG = "GardetiaPaymentActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra gives null, which the log prints as "null"; nothing else reads the
        // order.
        GardetiaPaymentOrder order = (GardetiaPaymentOrder) getIntent().getSerializableExtra("order");
        Log.i(TAG, "order: " + order);
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle("")
                .setMessage("支付服务不可用，订单未支付。")
                .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BackToDefaultPlugin();
                    }
                }).create().show();
    }
}
