/*
 * Stand-in for the RePlugin plug-in framework, which no reachable registry serves: only the
 * members this app calls. Installed plug-ins are kept in memory for the life of the process.
 */
package com.qihoo360.replugin;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.qihoo360.replugin.model.PluginInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RePlugin {

    private static Context sContext;
    private static final Map<String, PluginInfo> sInstalled = new HashMap<>();
    private static final Set<String> sRunning = new HashSet<>();

    /** A new process: nothing installed, nothing running. */
    static synchronized void attach(Context context) {
        sContext = context;
        // Clearing here means nothing installed survives a new process, unlike RePlugin, which
        // keeps installed plug-ins on disk across restarts.
        sInstalled.clear();
        sRunning.clear();
    }

    /**
     * Installs the APK at path under its file name less ".apk", at the APK's versionCode. Over a
     * running plug-in the new one waits as its pending update. Gives null for a file that is no APK.
     */
    public static synchronized PluginInfo install(String path) {
        PackageInfo pkg;
        try {
            // Read from a copy of its own, as a framework keeps one: every update of a plug-in
            // arrives at the same path, and what parses it may keep what it read by path.
            File copy = File.createTempFile("plugin", ".apk", sContext.getCacheDir());
            Files.copy(new File(path).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            pkg = sContext.getPackageManager().getPackageArchiveInfo(copy.getPath(), 0);
            copy.delete();
        } catch (IOException e) {
            return null;
        }
        if (pkg == null) {
            return null;
        }
        String name = new File(path).getName().replaceFirst("\\.apk$", "");
        PluginInfo info = new PluginInfo(name, pkg.versionCode);
        PluginInfo current = sInstalled.get(name);
        if (current != null && sRunning.contains(name)) {
            current.setPendingUpdate(info);
        } else {
            sInstalled.put(name, info);
        }
        return info;
    }

    public static synchronized PluginInfo getPluginInfo(String name) {
        return sInstalled.get(name);
    }

    public static synchronized boolean isPluginInstalled(String name) {
        return sInstalled.containsKey(name);
    }

    public static synchronized List<PluginInfo> getPluginInfoList() {
        return new ArrayList<>(sInstalled.values());
    }

    public static synchronized boolean isPluginRunning(String name) {
        return sRunning.contains(name);
    }

    /** Starts the intent through context; the plug-in named by its component's package runs from then on. */
    public static boolean startActivity(Context context, Intent intent) {
        context.startActivity(intent);
        synchronized (RePlugin.class) {
            sRunning.add(intent.getComponent().getPackageName());
        }
        // Always true in this stub; RePlugin itself gives false when the plug-in activity cannot
        // be started.
        return true;
    }
}
