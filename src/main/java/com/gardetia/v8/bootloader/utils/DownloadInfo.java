/*
 * Holds one download's url, fixed at construction, and a file name and folder set afterwards;
 * DownloadUtil joins folder, separator and name for the install path, and toString is what fetch
 * logs.
 */
package com.gardetia.v8.bootloader.utils;

/** One file for DownloadUtil: where it comes from and where it is saved. */
public class DownloadInfo {

    private final String url;
    private String fileName;
    private String savePath;

    public DownloadInfo(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    @Override
    public String toString() {
        return "DownloadInfo{url=" + url + ", fileName=" + fileName + ", savePath=" + savePath + "}";
    }
}
