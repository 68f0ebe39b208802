/*
 * Runs the startup screen, which fetches an update config, asks once for privacy consent and then
 * decides whether to update the host, update plugins or launch the default plugin. onCreate binds
 * the views, then startNormalView starts the config download. mListener turns download results
 * into messages for gMainHandler, which runs the steps on the main thread. The order is: config
 * ready, then the consent check, then UPDATE_PRIVACY_SUCCESS_MSG, which saves the launch values
 * and runs checkUpdate. The shared click and focus listeners drive the consent panel, the two
 * document panels and the hand pointer that marks the focused button.
 */
package com.gardetia.v8.bootloader.ui;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardetia.v8.bootloader.R;
import com.gardetia.v8.bootloader.http.DownloadListener;
import com.gardetia.v8.bootloader.http.DownloadUtil;
import com.gardetia.v8.bootloader.http.ReadHttpListener;
import com.gardetia.v8.bootloader.utils.CommonUtil;
import com.gardetia.v8.bootloader.utils.PluginUpdateInfo;
import com.qihoo360.replugin.RePlugin;
import com.qihoo360.replugin.model.PluginInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Each view field is assigned once in initView during onCreate, so every callback assumes initView
 * has already run.
 */
public class WelcomeActivity extends BaseActivity {
    private static final String TAG = "WelcomeActivity";
    private LinearLayout mProtocolView = null;
    private Button mClauseSubmitBtn = null;
    private Button mClauseCancelBtn = null;
    private LinearLayout mNav_Layout = null;
    private Button mPrivacyPolicyBtn = null;
    private Button mUserAgreementBtn = null;
    private LinearLayout mPrivacyPolicyView = null;
    private TextView mPrivacyPolicyText = null;
    private Button mPPOkBtn = null;
    private LinearLayout mUserAgreementView = null;
    private TextView mUserAgreementText = null;
    private Button mUAOkBtn = null;
    private TextView mLoadingText = null;
    private TextView mVersionInfo = null;
    private ImageView mHandImg = null;
    private Context mContext = null;
    /**
     * Set when the config download is started and read in onDownloadSuccess to keep a minimum time
     * on screen.
     */
    private long mStartTm = 0;
    private DownloadUtil mDownloadUtil;

    /**
     * One listener serves all six buttons and tells them apart by view id.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.clause_submit: {
                    // Stored before UPDATE_PRIVACY_SUCCESS_MSG is sent, so the next launch does not
                    // ask again.
                    CommonUtil.SetPrivacyAgreement(WelcomeActivity.this);
                    mProtocolView.setVisibility(View.INVISIBLE);
                    mNav_Layout.setVisibility(View.INVISIBLE);
                    gMainHandler.sendEmptyMessage(UPDATE_PRIVACY_SUCCESS_MSG);
                }
                break;
                // finish alone would only close the screen, so System.exit(0) also ends the
                // process when the user declines.
                case R.id.clause_cancel:
                    finish();
                    System.exit(0);
                    break;
                // The panel opens with its OK button hidden, and the button appears only once
                // mReadHttpCallback delivers the text. If the read fails, the OK button stays
                // hidden and the panel can only be closed with Back through onKeyDown.
                case R.id.clause_todo1:
                    mPrivacyPolicyView.setVisibility(View.VISIBLE);
                    mPPOkBtn.setVisibility(View.INVISIBLE);
                    try {
                        DownloadUtil.get().ReadHttpFile(CommonUtil.PrivacyUrl, mReadHttpCallback);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.clause_todo2:
                    mUserAgreementView.setVisibility(View.VISIBLE);
                    mUAOkBtn.setVisibility(View.INVISIBLE);
                    try {
                        DownloadUtil.get().ReadHttpFile(CommonUtil.AgreeUrl, mReadHttpCallback);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Closing a document panel gives focus back to the button that opened it, so the
                // hand pointer returns there.
                case R.id.pp_ok:
                    mPrivacyPolicyView.setVisibility(View.INVISIBLE);
                    mPrivacyPolicyBtn.requestFocus();
                    break;
                case R.id.ua_ok:
                    mUserAgreementView.setVisibility(View.INVISIBLE);
                    mUserAgreementBtn.requestFocus();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The hand image follows focus: it is moved next to whichever registered button gains focus
     * and hidden when that button loses it.
     */
    View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                moveHandToBtn(v);
            } else {
                mHandImg.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Built on the looper of the thread creating the activity, the main thread, so handlers touch
     * views directly. UPDATE_DOWNLOAD_SUCCESS_MSG means the config is in, UPDATE_DOWNLOAD_FAILED_MSG
     * shows an error, and UPDATE_PRIVACY_SUCCESS_MSG continues startup after the privacy agreement.
     * Once the screen is closing or gone, messages are dropped.
     */
    private Handler gMainHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Delayed messages can arrive after the screen is closed, for example the config-ready
            // message sent up to 3 seconds late. Returning here keeps them from touching views or
            // starting activities after that point.
            if (isFinishing() || isDestroyed()) {
                return;
            }
            switch (msg.what) {
                case UPDATE_DOWNLOAD_FAILED_MSG: {
                    // String.valueOf turns a null obj into the text "null" instead of throwing.
                    showDownloadError(String.valueOf(msg.obj));
                }
                break;
                case UPDATE_DOWNLOAD_SUCCESS_MSG: {
                    CommonUtil.UMengEvent(mContext, "V8_Host_OnConfigOk", "");
                    CommonUtil.ReadUpdateConfig();
                    // Agreement is stored on clause_submit, so later launches skip the protocol
                    // view and go straight to UPDATE_PRIVACY_SUCCESS_MSG.
                    if (!CommonUtil.GetPrivacyAgreement(WelcomeActivity.this)) {
                        ShowProtocolView();
                    } else {
                        gMainHandler.sendEmptyMessage(UPDATE_PRIVACY_SUCCESS_MSG);
                    }
                }
                break;
                case UPDATE_PRIVACY_SUCCESS_MSG: {
                    CommonUtil.UMengInit(WelcomeActivity.this);
                    // && short-circuits, so if saving ServerType fails, HTTP_ROOT is not written
                    // and the event is not sent.
                    if (SaveGlobalData("ServerType", "release")
                            && SaveGlobalData("HTTP_ROOT", CommonUtil.mHttpRoot)) {
                        CommonUtil.UMengEvent(mContext, "V8_Host_SaveGlobalDataOk", "");
                    }
                    // checkUpdate finishes the activity itself when it hands off to
                    // DownloadActivity. It returns true only when no update is needed, and only
                    // then is the default plugin started. The screen closes only if that start
                    // reports success.
                    if (checkUpdate()) {
                        if (startDefaultPlugin()) {
                            finish();
                        }
                    }
                }
                break;
                default:
                    break;
            }
        }
    };

    /**
     * Download callbacks report back to the screen in two ways: success goes through gMainHandler,
     * while failure and maintenance go through runOnUiThread.
     */
    private DownloadListener mListener = new DownloadListener() {
        @Override
        public void onDownloadSuccess(String pathName, String savePath) {
            Log.i(TAG, "onDownloadSuccess: ");
            long cost = System.currentTimeMillis() - mStartTm;
            Message msg = Message.obtain();
            msg.what = UPDATE_DOWNLOAD_SUCCESS_MSG;
            // keep the welcome screen visible for at least 3 seconds
            if (cost > 3000) {
                gMainHandler.sendMessage(msg);
            } else {
                gMainHandler.sendMessageDelayed(msg, (3000 - cost));
            }
        }

        @Override
        public void onDownloading(int progress) {
            Log.i(TAG, "onDownloading: " + progress);
        }

        @Override
        public void onDownloadFail(final String msg) {
            Log.i(TAG, "onDownloadFail: ");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showDownloadError(msg);
                }
            });
        }

        @Override
        public void onInstallSuccess(String name) {

        }

        @Override
        public void onInstallFail(String name) {

        }

        @Override
        public void onServerMaintain(ArrayList<String> list){
            Log.i(TAG, "onServerMaintain:");
            String msg1 = "亲爱的用户:";
            String msg2 = "服务器正在常规维护，";
            String msg3 = "请稍后再试。";
            if (list.size() > 0) {
                msg1 = list.get(0);
            }
            if (list.size() > 1) {
                msg2 = list.get(1);
            }
            if (list.size() > 2) {
                msg3 = list.get(2);
            }
            final String ShowMsg1 = msg1;
            final String ShowMsg2 = msg2;
            final String ShowMsg3 = msg3;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ShowDialog(ShowMsg1, ShowMsg2, ShowMsg3);
                }
            });
        }

    };

    /**
     * Serves both document panels. The panel is chosen by comparing the returned pathName with the
     * two URLs, ignoring case.
     */
    private ReadHttpListener mReadHttpCallback = new ReadHttpListener() {

        @Override
        public void onReadHttpSuccess(final String pathName, final String value) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Any exception while parsing or setting the text is only printed, and the
                        // panel keeps its OK button hidden.
                        Spanned desc = Html.fromHtml(value);
                        if (pathName.equalsIgnoreCase(CommonUtil.PrivacyUrl)) {
                            mPrivacyPolicyText.setText(desc);
                            mPrivacyPolicyText.requestFocus();
                            mPPOkBtn.setVisibility(View.VISIBLE);
                        } else if (pathName.equalsIgnoreCase(CommonUtil.AgreeUrl)) {
                            mUserAgreementText.setText(desc);
                            mUserAgreementText.requestFocus();
                            mUAOkBtn.setVisibility(View.VISIBLE);

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public void onReadHttpFail(final String pathName, String err) {
            Log.e(TAG, "ReadHttpListener err: " + err);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        CommonUtil.HideVirtualSystemMenu(this);
        // mContext must be set before startNormalView, because DownloadConfig reads it to pick the
        // files directory and the download callbacks use it for events.
        mContext = this;
        initView();
        mDownloadUtil = DownloadUtil.get();
        startNormalView();
        CommonUtil.CreateTVInfoBundle(this);
        Log.i(TAG, "onCreate mTVClientInfoBundle: " + (CommonUtil.mTVClientInfoBundle != null));
        Log.i(TAG, "onCreate channel=" + CommonUtil.GetMetaData(this, "UMENG_CHANNEL")
                + " apknumber=" + CommonUtil.GetMetaData(this, "APK_NUMBER"));
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();
        CommonUtil.UMengResume(this);
        // Rebuilt on every resume, so a device-stats event is sent each time the screen comes back
        // to the front, not only once.
        HashMap<String, Object> HashMap_EventValue = new HashMap<String, Object>();
        HashMap_EventValue.put("APIlevel", CommonUtil.GetSdkLevelName());
        HashMap_EventValue.put("TotalDisk", CommonUtil.GetSDTotalSize());
        HashMap_EventValue.put("FreeDisk", CommonUtil.GetSDAvailableSize());
        HashMap_EventValue.put("TotalMem", CommonUtil.GetTotalMemory());
        HashMap_EventValue.put("FreeMem", CommonUtil.GetFreeMemory(mContext));
        CommonUtil.UMengEventObject(mContext, "V8_Host_OnCreated", HashMap_EventValue);
        Log.e(TAG, "new umlog V8_Host_OnCreated");
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i(TAG, "onKeyDown keycode: " + keyCode);
        // Back closes an open document panel first and is consumed by returning true. The privacy
        // panel is checked before the agreement panel. With neither panel open, the key goes to
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (mPrivacyPolicyView.getVisibility() == View.VISIBLE) {
                Log.i(TAG, "KEYCODE_BACK: mPrivacyPolicyView.getVisibility() == View.VISIBLE");
                mPrivacyPolicyView.setVisibility(View.INVISIBLE);
                mPrivacyPolicyBtn.requestFocus();
                return true;
            } else if (mUserAgreementView.getVisibility() == View.VISIBLE) {
                Log.i(TAG, "KEYCODE_BACK: mUserAgreementView.getVisibility() == View.VISIBLE");
                mUserAgreementView.setVisibility(View.INVISIBLE);
                mUserAgreementBtn.requestFocus();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void startNormalView() {
        mLoadingText.setVisibility(View.VISIBLE);
        // mStartTm is set only after CheckDebugVersion returns. That call may already have started
        // the download, or may be waiting on a dialog.
        CheckDebugVersion();
        mStartTm = System.currentTimeMillis();
    }

    /**
     * Wires the listeners to every button and hides the hand, loading text and version text. It
     * also builds the version line from the channel meta-data and the app version name.
     */
    private void initView() {
        mProtocolView = findViewById(R.id.ProtocolView);
        mClauseSubmitBtn = findViewById(R.id.clause_submit);
        mClauseCancelBtn = findViewById(R.id.clause_cancel);
        mClauseCancelBtn.setOnClickListener(onClickListener);
        mClauseSubmitBtn.setOnClickListener(onClickListener);
        mClauseCancelBtn.setOnFocusChangeListener(onFocusChangeListener);
        mClauseSubmitBtn.setOnFocusChangeListener(onFocusChangeListener);

        mNav_Layout = findViewById(R.id.nav_layout);
        mPrivacyPolicyBtn = findViewById(R.id.clause_todo1);
        mUserAgreementBtn = findViewById(R.id.clause_todo2);
        mPrivacyPolicyBtn.setOnClickListener(onClickListener);
        mUserAgreementBtn.setOnClickListener(onClickListener);
        mPrivacyPolicyBtn.setOnFocusChangeListener(onFocusChangeListener);
        mUserAgreementBtn.setOnFocusChangeListener(onFocusChangeListener);

        mPrivacyPolicyView = findViewById(R.id.PrivacyPolicyView);
        mPrivacyPolicyText = findViewById(R.id.PrivacyPolicyText);
        mUserAgreementView = findViewById(R.id.UserAgreementView);
        mUserAgreementText = findViewById(R.id.UserAgreementText);
        mPPOkBtn = findViewById(R.id.pp_ok);
        mUAOkBtn = findViewById(R.id.ua_ok);
        mPPOkBtn.setOnClickListener(onClickListener);
        mUAOkBtn.setOnClickListener(onClickListener);
        mPPOkBtn.setOnFocusChangeListener(onFocusChangeListener);
        mUAOkBtn.setOnFocusChangeListener(onFocusChangeListener);

        mHandImg = findViewById(R.id.handImg);
        mHandImg.setVisibility(View.INVISIBLE);
        mLoadingText = findViewById(R.id.loadingText);
        mLoadingText.setVisibility(View.INVISIBLE);
        mVersionInfo = findViewById(R.id.versionInfoText);
        mVersionInfo.setVisibility(View.INVISIBLE);
        String versionName = CommonUtil.getAppVersionName();
        String channel = CommonUtil.GetMetaData(this, "UMENG_CHANNEL");
        String versionInfo = getResources().getString(R.string.channelName) + channel
                + " " + getResources().getString(R.string.versionInfo) + versionName;
        mVersionInfo.setText(versionInfo);
    }

    private void DownloadConfig() {
        CommonUtil.UMengEvent(mContext, "V8_Host_PreConfig", "");
        // The config is saved under UpdateConfigName in the app's files directory. The
        // gMainHandler branch for UPDATE_DOWNLOAD_SUCCESS_MSG then reads it through
        // ReadUpdateConfig.
        mDownloadUtil.download(CommonUtil.UpdateConfigUrl, CommonUtil.UpdateConfigName,
                mContext.getFilesDir().getAbsolutePath(), mListener);
    }

    /**
     * Writes a name/value pair to the launchConfig table of the content provider. It returns false
     * if any step throws and true otherwise.
     */
    private boolean SaveGlobalData(String name, String value) {
        try {
            ContentValues cValue = new ContentValues();
            cValue.put("name", name);
            cValue.put("value", value);
            ContentResolver resolver = getContentResolver();
            Uri provider = Uri.parse("content://com.gardetia.v8.bootloader.host.Provider/launchConfig");
            // Deleting by name before inserting keeps at most one row per name when both calls
            // succeed. Repeated launches then replace the value instead of adding copies.
            resolver.delete(provider, "name=?", new String[]{name});
            resolver.insert(provider, cValue);

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private void CheckDebugVersion() {
        String error = null;
        if (!"release".equalsIgnoreCase("release")) {
            error = "release";
        }

        // With an error text, a dialog that cannot be cancelled holds back the config download
        // until OK is pressed. If the dialog cannot be shown, the download starts anyway, so
        // startup is never left waiting.
        if (error != null) {
            try {
                new AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setTitle("")
                        .setMessage(error)
                        .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                DownloadConfig();
                            }
                        })
                        .create().show();
            } catch (Exception e) {
                e.printStackTrace();
                DownloadConfig();
            }
        } else {
            DownloadConfig();
        }
    }


    /**
     * Returns false whenever it has taken over the flow: a host update, a market prompt or a
     * plugin download. It returns true only when the host and every plugin in the config are up to
     * date.
     */
    private boolean checkUpdate() {
        PluginUpdateInfo updateInfo = CommonUtil.getHostUpdateInfo();
        long currVersion = CommonUtil.getAppVersionCode();
        long hostVersion = updateInfo.getPluginVersion();
        Intent intent = new Intent(WelcomeActivity.this, DownloadActivity.class);
        Bundle bundle = new Bundle();
        Log.i(TAG, "checkUpdate hostVersion：" + updateInfo.getPluginVersion() +
                " currVersion: " + currVersion + " autoUpate: " + updateInfo.isAutoUpdate());
        // Example: with an installed version code of 10, a config version of 12 and auto-update
        // on, DownloadActivity downloads the new host. With auto-update off, the market prompt is
        // shown instead and the screen stays open.
        if (currVersion < hostVersion && updateInfo.isAutoUpdate()) {
            bundle.putString("downloadUrl", updateInfo.getPluginDownloadUrl());
            bundle.putBoolean("isHost", true);
            bundle.putBoolean("isFirstUpdate", false);
            bundle.putString("downloadName", updateInfo.getPluginName());
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
            return false;
        } else if (currVersion < updateInfo.getPluginVersion()) {
            showGoToMarketUpdate();
            return false;
        }
        // The shared map is cleared first so that plugins queued on an earlier run are not
        // downloaded again.
        CommonUtil.downloadPluginInfoMap.clear();
        Map<String, PluginUpdateInfo> pMap = CommonUtil.getPluginMap();
        Iterator<String> iter = pMap.keySet().iterator();
        while (iter.hasNext()) {
            String pKey = iter.next();
            PluginUpdateInfo info = pMap.get(pKey);
            PluginInfo pluginInfo = RePlugin.getPluginInfo(info.getPluginName());
            // A plugin is queued when it is not installed, or when its installed version is lower
            // than the config's. For example, installed version 3 against config version 4 is
            // queued, while 4 against 4 is not.
            if (pluginInfo == null || pluginInfo.getVersion() < info.getPluginVersion()) {
                CommonUtil.downloadPluginInfoMap.put(info.getPluginName(), info);
            }
        }
        if (CommonUtil.downloadPluginInfoMap.size() > 0) {
            // isFirstUpdate is true only when no plugin is installed at all, which tells
            // DownloadActivity that this is a first install.
            boolean isFirstUpdate = RePlugin.getPluginInfoList().size() > 0 ? false : true;
            bundle.putBoolean("isFirstUpdate", isFirstUpdate);
            bundle.putBoolean("isHost", false);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
            return false;
        }
        return true;
    }



    private void ShowProtocolView() {
        mProtocolView.setVisibility(View.VISIBLE);
        mNav_Layout.setVisibility(View.VISIBLE);
        // Focus starts on the cancel button, so the user must move off it on purpose to accept.
        mClauseCancelBtn.requestFocus();
    }

    private void moveHandToBtn(View v) {
        if (v != null && mHandImg != null) {
            mHandImg.setVisibility(View.VISIBLE);
            int[] location = new int[2];
            v.getLocationInWindow(location);
            int x = location[0];
            int y = location[1];
            Log.i(TAG, "moveHandToBtn x: " + x + " y: " + y);
            // Integer math places the hand three quarters across and a quarter down the button.
            // For example, a button at (100, 200) that is 80 by 40 puts the hand at (160, 210).
            mHandImg.setX(x + v.getWidth() * 3 / 4);
            mHandImg.setY(y + v.getHeight() * 1 / 4);
        }
    }

}
