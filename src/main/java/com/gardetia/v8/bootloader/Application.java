/*
 * Application for the plug-in framework: after the framework's own onCreate it keeps itself for
 * getContext, then runs the host's start-up helpers.
 */
package com.gardetia.v8.bootloader;

import android.content.Context;

import com.gardetia.v8.bootloader.utils.CommonUtil;
import com.qihoo360.replugin.RePluginApplication;

public class Application extends RePluginApplication {

    /**
     * Null until onCreate has run, so getContext gives null to any caller that runs earlier.
     */
    private static Context sContext;

    public static Context getContext() {
        return sContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = this;
        CommonUtil.initHostInfo();
        CommonUtil.UMengPreInit(this);
        CommonUtil.MiguSdkInit(this);
    }
}
