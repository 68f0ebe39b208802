/*
 * Stand-in for the RePlugin plug-in framework's application class: it hands its context to the
 * RePlugin stand-in.
 */
package com.qihoo360.replugin;

import android.app.Application;
import android.content.Context;

public class RePluginApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        RePlugin.attach(this);
    }
}
