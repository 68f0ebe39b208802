/*
 * Result of one ReadHttpFile call: the body's lines joined, or GetHttpErrorMsg's text.
 */
package com.gardetia.v8.bootloader.http;

/** Called from DownloadUtil's worker thread, with the url that ReadHttpFile was given. */
public interface ReadHttpListener {

    void onReadHttpSuccess(String url, String value);

    void onReadHttpFail(String url, String err);
}
