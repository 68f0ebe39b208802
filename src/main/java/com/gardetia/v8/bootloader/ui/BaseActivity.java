/*
 * Gives the loader's screens shared behaviour: it resets resources to a default configuration,
 * keeps the screen on, turns two back presses within three seconds into an exit, and, only between
 * onResume and onPause, listens for home, recent-apps and TV silo broadcasts that also exit.
 * Subclasses get one overlay error dialog whose OK button ends the process, plus two helpers that
 * fill the shared client bundle with extras and launch the default plugin's launcher activity
 * through RePlugin. The message codes are the what values that subclasses' handlers switch on.
 */
package com.gardetia.v8.bootloader.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gardetia.v8.bootloader.ChannelHelper;
import com.gardetia.v8.bootloader.R;
import com.gardetia.v8.bootloader.utils.CommonUtil;
import com.gardetia.v8.bootloader.utils.PluginUpdateInfo;
import com.qihoo360.replugin.RePlugin;
import com.qihoo360.replugin.model.PluginInfo;

import java.util.Set;

public class BaseActivity extends Activity {

    private static final String TAG = "BaseActivity";

    /**
     * Each code must stay distinct, because DownloadActivity's handler picks its case by these
     * values.
     */
    public static final int DOWNLOAD_MSG = 0x01;
    public static final int UPDATE_VIEW_MSG = 0x02;
    public static final int UPDATE_DOWNLOAD_SUCCESS_MSG = 0x03;
    public static final int UPDATE_DOWNLOAD_FAILED_MSG = 0x04;
    public static final int UPDATE_DOWNLOAD_STARTGAME_MSG = 0x05;
    public static final int UPDATE_INSTALL_FAILED_MSG = 0x06;
    public static final int UPDATE_INSTALL_SUCCESS_MSG = 0x07;
    public static final int UPDATE_PRIVACY_SUCCESS_MSG = 0x08;

    /**
     * Time of the last back press that showed the toast. Starting at zero means the first press
     * always shows the toast, since the current time is far past 3000 ms.
     */
    private long mExitTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Resources res = super.getResources();
        Configuration config = new Configuration();
        // Replaces the resources' configuration with one reset by setToDefaults, so fields such as
        // font scale no longer follow the device settings for these resources.
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Register here and Unregister in onPause form a pair, so the receiver is live only while
        // the activity is in the foreground.
        Register();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Unregister();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG,"onKeyDown keycode: " + keyCode);
        // Returning true when handleBackKey consumes the key skips the default back behaviour that
        // would finish the activity.
        if(handleBackKey(keyCode, event)) {
            return true;
        }else {
            return super.onKeyDown(keyCode, event);
        }

    }

    /**
     * A back press more than 3000 ms after the recorded time shows a toast and records the new
     * time, and a press within 3000 ms calls CommonUtil.SystemExit. For example, presses at 10000
     * and 12000 exit, while presses at 10000 and 14000 show the toast again. Only ACTION_DOWN of
     * the back key is consumed; everything else returns false.
     */
    protected boolean handleBackKey(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if ((System.currentTimeMillis() - mExitTime) > 3000) {
                Toast.makeText(getApplicationContext(), R.string.menu_back,
                        Toast.LENGTH_SHORT).show();
                mExitTime = System.currentTimeMillis();
            } else {
                Log.e(TAG, "umlog onKillProcess");
                CommonUtil.SystemExit(this);
            }
            return true;
        }
        return false;
    }

    /**
     * Both handled cases end in handleHomeKey: ACTION_CLOSE_SYSTEM_DIALOGS with a reason of
     * homekey or recentapps, and a silo change whose current silo is com.jamdeo.tv.vod. The
     * PANEL_EVENT action registered in Register matches neither branch and is only logged.
     */
    private BroadcastReceiver mHomeKeyEventReceiver = new BroadcastReceiver() {
        String SYSTEM_REASON = "reason";
        String SYSTEM_HOME_KEY = "homekey";
        String SYSTEM_HOME_KEY_LONG = "recentapps";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.v(TAG, "onReceive action: " + action);
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_REASON);
                Log.v(TAG, "HomeKeyEventReceiver ACTION_CLOSE_SYSTEM_DIALOGS + reason: " + reason);
                // Calling equals on the constant keeps a missing reason extra from throwing.
                if (SYSTEM_HOME_KEY.equals(reason) || SYSTEM_HOME_KEY_LONG.equals(reason)) {
                    handleHomeKey(context, this);
                }
            } else if (action.equals("com.jamdeo.tv.systemui.SILO_CHANGED")) {
                String silo = intent.getStringExtra("jamdeo_current_silo");
                Bundle bu = intent.getExtras();
                Log.e(TAG, "===== jamdeo_current_silo b=" + bu);
                // The bundle keys are only logged; the decision below reads the single silo extra.
                if (bu != null) {
                    // log all bundle info
                    Set<String> keys = bu.keySet();
                    for (String key : keys) {
                        Log.e(TAG, "===== jamdeo_current_silo key=" + key);
                    }
                }
                if ("com.jamdeo.tv.vod".equals(silo)) {
                    handleHomeKey(context, this);
                }
            }
        }
    };

    private void Unregister() {
        if (mHomeKeyEventReceiver != null) {
            unregisterReceiver(mHomeKeyEventReceiver);
        }
    }

    private void Register() {
        IntentFilter filter = new IntentFilter();
        // Priority matters only for ordered broadcasts, where it places this receiver ahead of
        // lower-priority receivers.
        filter.setPriority(999);
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        filter.addAction("com.jamdeo.tv.policy.PANEL_EVENT");
        filter.addAction("com.jamdeo.tv.systemui.SILO_CHANGED");
        registerReceiver(mHomeKeyEventReceiver, filter);
    }

    /**
     * Unregisters the receiver through the broadcast's context first, then calls
     * CommonUtil.SystemExit with this activity.
     */
    private void handleHomeKey(Context context, BroadcastReceiver receiver){
        context.unregisterReceiver(receiver);
        CommonUtil.SystemExit(this);
    }

    protected void showGoToMarketUpdate(){
        String info = getResources().getString(R.string.goto_market_update);
        ShowDialog(info);
    }

    /**
     * Fills all three text lines: a fixed heading, the error, and a prompt to press OK to exit.
     */
    protected void showDownloadError(String info) {
        ShowDialog("文件下载错误：",info,"请按确定退出。");
    }

    protected void showInstallFailed(String info) {
        // The caller's text comes first and the localized failure message is appended after one
        // space.
        info +=  " " + getResources().getString(R.string.pluginInstallFailed);
        ShowDialog(info);
    }

    protected void showPluginInfoMismatching(String info){
        info +=  " " + getResources().getString(R.string.pluginMismatching);
        ShowDialog(info);
    }

    private View mDialogView;

    /**
     * Puts the message in the middle text view and blanks the first and third.
     */
    protected void ShowDialog(String info) {
        ShowDialog("",info,"");
    }

    /**
     * The dialog view is inflated and added only on the first call. Later calls only replace the
     * three texts, so repeated errors reuse one overlay. Any exception is printed and swallowed,
     * so a failed dialog never propagates to the caller.
     */
    protected void ShowDialog(String info_first,String info_sec,String info_third) {
        try {

            if(mDialogView == null) {
                Log.e(TAG,"ShowDialog " + info_first + info_sec + info_third);
                mDialogView = LayoutInflater.from (this).inflate (R.layout.dialog_new, null, false);

                int widthpixel = this.getResources().getDisplayMetrics().widthPixels;
                int heighpixel = this.getResources().getDisplayMetrics().heightPixels;

                // Scales a 1000 by 833 box laid out for 1920 by 1080 to the real screen. On a 1280
                // by 720 display this gives (1280/1920)*1000 = 666 and (720/1080)*833 = 555 after
                // truncation.
                int width = (int)((widthpixel/1920F)*1000);
                int height = (int)((heighpixel/1080F)*833);

                FrameLayout.LayoutParams frameparams = new FrameLayout.LayoutParams (
                        width, height);
                Log.e(TAG,"ShowDialog " + mDialogView + ", " + width + " " + height);
                frameparams.gravity = Gravity.CENTER;
                // addContentView lays the dialog over the existing layout instead of replacing it,
                // so the screen beneath stays in place.
                addContentView(mDialogView, frameparams);

                final Button btndialog = mDialogView.findViewById(R.id.dialogbtnok);
                if(btndialog != null) {
                    btndialog.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Whatever message is shown, OK calls the channel exit, finishes the
                            // activity and then calls System.exit(0), which ends the process.
                            ChannelHelper.getInstance().exit();
                            finish();
                            System.exit(0);
                        }
                    });

                    // Taking focus at once lets a key-driven device press OK without navigating to
                    // the button first.
                    btndialog.setFocusable(true);
                    btndialog.setFocusableInTouchMode(true);
                    btndialog.requestFocus();
                    btndialog.requestFocusFromTouch();
                }
            }

            TextView textview = mDialogView.findViewById(R.id.dialogtext1);
            TextView textview2 = mDialogView.findViewById(R.id.dialogtext2);
            TextView textview3 = mDialogView.findViewById(R.id.dialogtext3);
            if(textview != null) {
                textview.setText(info_first);
            }
            if(textview2 != null) {
                textview2.setText(info_sec);
            }
            if(textview3 != null) {
                textview3.setText(info_third);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Launches the default plugin only if RePlugin reports it installed. It then finishes this
     * activity and returns true. Otherwise it returns false and leaves the activity open. The
     * update info for the default plugin must be non-null, because its name is read
     * unconditionally.
     */
    protected boolean startDefaultPlugin() {
        PluginUpdateInfo defaultPluginInfo = CommonUtil.getPluginUpdateInfo(CommonUtil.DefaultLaunchPluginName);
        PluginInfo currDefaultInfo = null;
        Log.e(TAG,"startDefaultPlugin " + defaultPluginInfo);
        currDefaultInfo = RePlugin.getPluginInfo(CommonUtil.DefaultLaunchPluginName);
        Log.i(TAG, "run: " + defaultPluginInfo.getPluginName() + "  "+defaultPluginInfo.getPluginLauncherActivity() + " currDefaultInfo " + (currDefaultInfo == null ? "null" : currDefaultInfo + ""));

        boolean isInstall = RePlugin.isPluginInstalled(defaultPluginInfo.getPluginName());
        if(isInstall) {
            CommonUtil.UMengEvent(this,"V8_Host_OnStartLobbyV8","");
            Intent intent = new Intent();
            // When the shared CommonUtil.mTVClientInfoBundle exists it is written into directly,
            // so the FromHost, ServerType and HTTP_ROOT keys stay in it for later launches.
            Bundle info = CommonUtil.mTVClientInfoBundle;
            if(info == null) {
                info = new Bundle();
            }
            info.putBoolean("FromHost", true);
            info.putString("ServerType", "release");
            info.putString("HTTP_ROOT", CommonUtil.mHttpRoot);
            intent.putExtras(info);
            ComponentName cn = new ComponentName(defaultPluginInfo.getPluginName(), defaultPluginInfo.getPluginLauncherActivity());
            intent.setComponent(cn);
            RePlugin.startActivity(this, intent);

            finish();
            return true;
        }
        return false;
    }

    /**
     * Unlike startDefaultPlugin, this checks whether the plugin is running rather than installed,
     * launches only when it is not running, and finishes this activity in every case.
     */
    protected void BackToDefaultPlugin() {
        Log.d(TAG,"BackToDefaultPlugin");
        PluginUpdateInfo info = CommonUtil.getPluginUpdateInfo(CommonUtil.DefaultLaunchPluginName);
        boolean isRunning = RePlugin.isPluginRunning(info.getPluginName());
        if(!isRunning) {
            Intent intent = new Intent();
            Bundle bundleinfo = CommonUtil.mTVClientInfoBundle;
            if(bundleinfo == null) {
                bundleinfo = new Bundle();
            }
            bundleinfo.putBoolean("FromHost", true);
            bundleinfo.putString("ServerType", "release");
            bundleinfo.putString("HTTP_ROOT", CommonUtil.mHttpRoot);
            intent.putExtras(bundleinfo);
            ComponentName cn = new ComponentName(info.getPluginName(), info.getPluginLauncherActivity());
            intent.setComponent(cn);
            Log.d(TAG,"BackToDefaultPlugin " + CommonUtil.DefaultLaunchPluginName + " httproot="+CommonUtil.mHttpRoot);
            RePlugin.startActivity(this, intent);
        }
        finish();
    }

}
