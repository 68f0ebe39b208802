/*
 * Stand-in for the RePlugin plug-in framework's record of an installed plug-in.
 */
package com.qihoo360.replugin.model;

public class PluginInfo {

    private final String mName;
    private final int mVersion;
    private PluginInfo mPendingUpdate;

    public PluginInfo(String name, int version) {
        mName = name;
        mVersion = version;
    }

    public int getVersion() {
        return mVersion;
    }

    /** The version installed while this one was running, or null. */
    public PluginInfo getPendingUpdate() {
        return mPendingUpdate;
    }

    public void setPendingUpdate(PluginInfo pendingUpdate) {
        mPendingUpdate = pendingUpdate;
    }

    @Override
    public String toString() {
        return "PluginInfo{name=" + mName + ", version=" + mVersion + "}";
    }
}
