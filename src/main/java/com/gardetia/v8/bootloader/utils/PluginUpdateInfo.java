/*
 * Holds the details of one plugin update: its update and payment flags, size, version, download
 * address, name and launcher activity. The package creates an instance with defaults and fills it
 * through the setters; other code reads it through the getters. No setter checks its input.
 */
package com.gardetia.v8.bootloader.utils;

public class PluginUpdateInfo {

    private boolean isAutoUpdate;
    private boolean useChannelPayment;
    private int pluginSize;
    private int pluginVersion;
    private String pluginDownloadUrl;
    private String pluginName;
    private String pluginLauncherActivity;

    /**
     * Package-private, so only code in this package can create one. Until a setter runs,
     * auto-update is on, channel payment is off, size and version are zero, and the address and
     * name are empty strings.
     */
    PluginUpdateInfo() {
        isAutoUpdate = true;
        useChannelPayment = false;
        pluginSize = 0;
        pluginVersion = 0;
        pluginDownloadUrl = "";
        pluginName = "";
        // Unlike the other strings, this one starts as null, so callers must check for null when
        // it has not been set.
        pluginLauncherActivity = null;
    }

    public boolean isAutoUpdate() {
        return isAutoUpdate;
    }

    public boolean isUseChannelPayment() {
        return useChannelPayment;
    }

    public int getPluginSize() {
        return pluginSize;
    }

    public int getPluginVersion() {
        return pluginVersion;
    }

    public String getPluginDownloadUrl() {
        return pluginDownloadUrl;
    }

    public String getPluginName() {
        return pluginName;
    }

    public String getPluginLauncherActivity() {
        return pluginLauncherActivity;
    }

    public void setPluginDownloadUrl(String pluginDownloadUrl) {
        this.pluginDownloadUrl = pluginDownloadUrl;
    }

    public void setPluginName(String pluginName) {
        this.pluginName = pluginName;
    }

    public void setPluginSize(int pluginSize) {
        this.pluginSize = pluginSize;
    }

    public void setPluginVersion(int pluginVersion) {
        this.pluginVersion = pluginVersion;
    }

    public void setPluginLauncherActivity(String pluginLauncherActivity) {
        this.pluginLauncherActivity = pluginLauncherActivity;
    }

    public void setAutoUpdate(boolean autoUpdate) {
        isAutoUpdate = autoUpdate;
    }

    public void setUseChannelPayment(boolean useChannelPayment) {
        this.useChannelPayment = useChannelPayment;
    }
}
