/*
 * Callbacks of one DownloadUtil run: onDownloading with a percent over all files, then success,
 * failure or maintenance, and for plug-in lists the install result.
 */
package com.gardetia.v8.bootloader.http;

import java.util.ArrayList;

/** Called from DownloadUtil's worker thread. */
public interface DownloadListener {

    void onDownloadSuccess(String fileName, String savePath);

    void onDownloading(int progress);

    /** @param msg the message that CommonUtil.GetHttpErrorMsg gives for the failure */
    void onDownloadFail(String msg);

    void onInstallSuccess(String fileName);

    void onInstallFail(String fileName);

    /** The server is in maintenance; the lines of its answer. */
    void onServerMaintain(ArrayList<String> lines);
}
