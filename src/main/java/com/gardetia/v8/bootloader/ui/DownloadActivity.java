/*
 * Shows progress while downloading either a new host APK or every plugin in
 * CommonUtil.downloadPluginInfoMap, with the mode set by the isHost extra. onCreate reads the
 * extras and posts DOWNLOAD_MSG. DownloadUtil then reports through mListener, whose callbacks only
 * post messages, and the handler updates the views and advances the flow. A host download ends in
 * a dialog that installs the APK. A plugin download ends, after install success, in a version
 * check of each plugin and a launch of the default plugin. Pausing stops the download and finishes
 * the activity.
 */
package com.gardetia.v8.bootloader.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gardetia.v8.bootloader.R;
import com.gardetia.v8.bootloader.http.DownloadListener;
import com.gardetia.v8.bootloader.http.DownloadUtil;
import com.gardetia.v8.bootloader.utils.CommonUtil;
import com.gardetia.v8.bootloader.utils.DownloadInfo;
import com.gardetia.v8.bootloader.utils.PluginUpdateInfo;
import com.qihoo360.replugin.RePlugin;
import com.qihoo360.replugin.model.PluginInfo;

import java.io.File;
import java.util.ArrayList;

public class DownloadActivity extends BaseActivity {

    private static final String TAG = "DownloadActivity";

    private Context mContext = null;
    private ProgressBar mProgressBar = null;
    private TextView mProgressText = null;
    private TextView mVersionInfo = null;
    private String downloadUrl = "";
    private String downloadName = "";
    private boolean isFirstUpdate = false;
    private boolean isHost = false;
    private DownloadUtil mDownloadUtil = null;
    /**
     * Rebuilt from the plugin map on every plugin-mode download.
     */
    ArrayList<DownloadInfo> downloadInfos = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_download);
        CommonUtil.HideVirtualSystemMenu(this);

        mContext = this;
        mDownloadUtil = DownloadUtil.get();

        initView();
        // The launching intent must carry extras. downloadUrl and downloadName are read only in
        // host mode.
        Bundle info = getIntent().getExtras();
        downloadUrl = info.getString("downloadUrl");
        isHost = info.getBoolean("isHost");
        downloadName = info.getString("downloadName");
        isFirstUpdate = info.getBoolean("isFirstUpdate");

        // Posting instead of calling directly starts the download only after onCreate has returned
        // and the handler gets to the message.
        Message msg = Message.obtain();
        msg.what = DOWNLOAD_MSG;
        handler.sendMessage(msg);
    }

    private void initView() {
        mProgressBar = findViewById(R.id.progressBar);
        mProgressBar.setVisibility(View.INVISIBLE);
        mProgressText = findViewById(R.id.progressBarText);
        mVersionInfo = findViewById(R.id.downversionInfoText);
        String version = CommonUtil.getAppVersionName();
        String channel = CommonUtil.GetMetaData(this,"UMENG_CHANNEL");
        String versionInfo = getResources().getString(R.string.channelName) + channel + " " + getResources().getString(R.string.versionInfo) + version;
        mVersionInfo.setText(versionInfo);
    }

    /**
     * Bound to the looper of the thread that builds the activity, so every posted listener event
     * is applied to the views on that thread.
     */
    private Handler handler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWNLOAD_MSG:
                    handle_download_msg();
                    break;
                // Only host mode acts on download success here. Plugin mode shows the install text
                // and continues when onInstallSuccess posts UPDATE_INSTALL_SUCCESS_MSG.
                case UPDATE_DOWNLOAD_SUCCESS_MSG:
                    if(isHost) {
                        doDownloadSuccess();
                    }else {
                        mProgressText.setText(getResources().getString(R.string.installPlugin));
                    }
                    mProgressBar.setProgress(100);
                    break;
                case UPDATE_INSTALL_FAILED_MSG:
                    doInstallFailed(String.valueOf(msg.obj));
                    break;
                case UPDATE_INSTALL_SUCCESS_MSG:
                    doInstallSuccess();
                    break;
                case UPDATE_VIEW_MSG:
                    // arg1 holds the percentage, and the label names a host update, a first plugin
                    // download or a plugin update.
                    int progress = msg.arg1;
                    mProgressBar.setProgress(progress);
                    if(isHost) {
                        mProgressText.setText(getResources().getString(R.string.updateHost)+"( "+progress+" %)");
                    }else {
                        if(isFirstUpdate) {
                            mProgressText.setText(getResources().getString(R.string.downloadPlugin)+"( "+progress+" %)");
                        }else {
                            mProgressText.setText(getResources().getString(R.string.updatePlugin)+"( "+progress+" %)");
                        }
                    }
                    break;
                case UPDATE_DOWNLOAD_STARTGAME_MSG:
                    if(startDefaultPlugin()){
                        finish();
                    }
                    break;
                case UPDATE_DOWNLOAD_FAILED_MSG:
                    // String.valueOf turns a null error into the text "null" instead of throwing.
                    showDownloadError(String.valueOf(msg.obj));
                    break;
                default:
                    break;
            }
        }
    };

    private void doInstallFailed(String error){
        showInstallFailed(error);
    }

    private void handle_download_msg() {

        if(isHost) {
            CommonUtil.UMengEvent(mContext,"V8_Host_PreDownloadHostApk","");
            // Any earlier file of the same name is deleted before downloading into the app's files
            // directory. For example, downloadName "x" is saved as filesDir/x.apk.
            String fileName = downloadName+".apk";                    //文件名
            String updatePath = getFilesDir().getAbsolutePath() + File.separator + fileName;
            File file = new File(updatePath);
            if (file.exists()) {
                file.delete();
            }

            Log.i(TAG, "handleMessage download Path: " + updatePath);
            mDownloadUtil.download(downloadUrl, fileName, mContext.getFilesDir().getAbsolutePath(), mListener);
        }else {
            CommonUtil.UMengEvent(mContext,"V8_Host_PreUpdatePlugin","");
            downloadInfos.clear();
            // Queues one DownloadInfo per map entry, named after the plugin plus ".apk" and saved
            // to the files directory. Clearing the list first keeps a second run from queuing
            // entries twice.
            for(String pluginName :CommonUtil.downloadPluginInfoMap.keySet()){
                PluginUpdateInfo updateInfo = CommonUtil.downloadPluginInfoMap.get(pluginName);
                DownloadInfo info = new DownloadInfo(updateInfo.getPluginDownloadUrl());
                info.setFileName(updateInfo.getPluginName()+".apk");
                info.setSavePath(mContext.getFilesDir().getAbsolutePath());
                downloadInfos.add(info);
                Log.i(TAG, "handle_download_msg: " + info.toString());
            }
            mDownloadUtil.download(downloadInfos, mListener);
        }
    }

    /**
     * Acts only in host mode. A successful install finishes the activity, and a failed one shows a
     * toast and leaves the screen open.
     */
    private void installApk() {
        if(isHost) {
            String fileName = downloadName + ".apk";
            String fullPath = getFilesDir().getAbsolutePath() + File.separator + fileName;
            Log.i(TAG, "doDownloadSuccess fullPath: " + fullPath);
            if (CommonUtil.install(mContext, fullPath)) {
                //调用安装成功而手动退出当前activity
                finish();
            } else {
                Toast.makeText(mContext, mContext.getResources().getString(R.string.installFailed), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * A plugin matches when either its installed version or its pending update's version equals
     * the expected version. For example, installed 3 with pending 4 and expected 4 passes. The
     * first mismatch shows the mismatch dialog and stops the loop. The default plugin launches
     * only if every plugin matches, so an empty map launches directly.
     */
    private void doInstallSuccess(){
        CommonUtil.UMengEvent(mContext,"V8_Host_OnUpdatePluginOk","");
        boolean isAllMatching = true;
        for(String pluginName :CommonUtil.downloadPluginInfoMap.keySet()){
            boolean isMatching = true;
            PluginUpdateInfo updateInfo = CommonUtil.downloadPluginInfoMap.get(pluginName);
            String plugin = updateInfo.getPluginName();
            PluginInfo pluginInfo = RePlugin.getPluginInfo(plugin);
            PluginInfo pendingInfo = null;
            if(pluginInfo!=null){
                pendingInfo = pluginInfo.getPendingUpdate();
            }
            if(pluginInfo!=null && pluginInfo.getVersion()==updateInfo.getPluginVersion()){
                isMatching = true;
            }else if(pluginInfo!=null && pluginInfo.getPendingUpdate()!=null && pluginInfo.getPendingUpdate().getVersion()==updateInfo.getPluginVersion()){
                isMatching = true;
            }else{
                isMatching = false;
            }
            if(!isMatching){
                Log.i(TAG, "doInstallSuccess pluginInfo.getVersion()： " +
                        ""+(pluginInfo != null ? pluginInfo.getVersion() : " -1 ") + " updateInfo.getPluginVersion(): "+updateInfo.getPluginVersion()+
                        " pendingInfo "+(pendingInfo != null ? pendingInfo.toString() : " null ") );
                isAllMatching =false;
                showPluginInfoMismatching(plugin);
                break;
            }
        }
        if(isAllMatching){
            if(startDefaultPlugin()){
                finish();
            }
        }
    }
    private void doDownloadSuccess(){
        if(!isHost){
            boolean isAllUpdate = true;
            for(String pluginName :CommonUtil.downloadPluginInfoMap.keySet()){
                boolean isMatching = true;
                PluginUpdateInfo updateInfo = CommonUtil.downloadPluginInfoMap.get(pluginName);
                String plugin = updateInfo.getPluginName();
                PluginInfo pluginInfo = RePlugin.getPluginInfo(plugin);
                if(pluginInfo!=null && pluginInfo.getVersion()==updateInfo.getPluginVersion()){
                    isMatching = true;
                }else{
                    isMatching = false;
                }
                if(!isMatching){
                    Log.i(TAG, "doDownloadSuccess pluginInfo.getVersion()： " +  pluginInfo.getVersion() + " updateInfo.getPluginVersion(): "+updateInfo.getPluginVersion());
                    isAllUpdate = false;
                    showPluginInfoMismatching(plugin);
                    break;
                }
            }
            if(isAllUpdate){
                Message msg = Message.obtain();
                msg.what = UPDATE_DOWNLOAD_STARTGAME_MSG;
                handler.sendMessage(msg);
            }
        }else{
            // Reached from the handler's host branch. Because the dialog cannot be cancelled, only
            // its ok button, which calls installApk, dismisses it.
            CommonUtil.UMengEvent(mContext,"V8_Host_OnDownloadHostApkOk","");
            AlertDialog alertDialog = new AlertDialog.Builder(mContext)
                    .setCancelable(false)
                    .setTitle("")
                    .setMessage(getResources().getString(R.string.newApp))
                    .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            installApk();
                        }
                    }).create();
            alertDialog.show();
        }
    }

    /**
     * Each callback only wraps its data in a Message for handler, with progress in arg1 and the
     * error text or file name in obj, so the view work stays in handleMessage.
     */
    private DownloadListener mListener = new DownloadListener() {

        @Override
        public void onDownloadSuccess(String fileName, String filePath) {
            Message msg = Message.obtain();
            msg.what = UPDATE_DOWNLOAD_SUCCESS_MSG;
            handler.sendMessage(msg);
        }

        @Override
        public void onServerMaintain(ArrayList<String> arrayList) {

        }

        @Override
        public void onDownloading(int progress) {
            Message msg = Message.obtain();
            msg.what = UPDATE_VIEW_MSG;
            msg.arg1= progress;
            handler.sendMessage(msg);
        }

        @Override
        public void onDownloadFail(String error) {
            Message msg = Message.obtain();
            msg.obj = error;
            msg.what = UPDATE_DOWNLOAD_FAILED_MSG;
            handler.sendMessage(msg);
        }

        @Override
        public void onInstallFail(String error) {
            Message msg = Message.obtain();
            msg.obj = error;
            msg.what = UPDATE_INSTALL_FAILED_MSG;
            handler.sendMessage(msg);
        }

        @Override
        public void onInstallSuccess(String fileName) {
            Message msg = Message.obtain();
            msg.obj = fileName;
            msg.what = UPDATE_INSTALL_SUCCESS_MSG;
            handler.sendMessage(msg);
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen stops any running download and finishes the activity, so an
        // interrupted update starts over from a new launch.
        mDownloadUtil.StopDownloading();
        finish();
        Log.i(TAG, "onPause: ");
    }


}
