/*
 * Hands off a payment request. On creation it reads a serialized GardetiaPaymentOrder from the
 * launching intent and passes it either to ChannelHelper.StartPayActivity, when the host update
 * info enables channel payment, or to GardetiaPaymentActivity in a new task under the same "order"
 * key. It finishes as soon as it pauses, so it does not stay behind the payment screen.
 */
package com.gardetia.v8.bootloader.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.gardetia.v8.bootloader.ChannelHelper;
import com.gardetia.v8.bootloader.utils.CommonUtil;
import com.gardetia.v8.bootloader.utils.PluginUpdateInfo;
import com.gardetia.v8.gamesdk.data.GardetiaPaymentOrder;

public class DelegateActivity extends BaseActivity{

    private static final String TAG = "DelegateActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DoDelegate();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e(TAG,"onPause");
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG,"onResume");
    }

    private void DoDelegate(){
        try {
            PluginUpdateInfo hostInfo = CommonUtil.getHostUpdateInfo();
            //start game pay plugin
            Intent in = getIntent();
            GardetiaPaymentOrder order = (GardetiaPaymentOrder) in.getSerializableExtra("order");
            // Without an order nothing is started, and the activity stays until its first pause.
            // Any exception while reading or dispatching is printed and ignored.
            if (order != null) {
                if (hostInfo!=null && hostInfo.isUseChannelPayment()){
                    ChannelHelper.StartPayActivity(this,order);
                } else { //if using plugin pay
                    Intent intent = new Intent(DelegateActivity.this, GardetiaPaymentActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Bundle orderdata = new Bundle();
                    orderdata.putSerializable("order", order);
                    intent.putExtras(orderdata);
                    startActivity(intent);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }


}
