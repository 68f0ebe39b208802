/*
 * Fetches one file or a list of plug-in files on a new thread per call, streaming each into a .tmp
 * file that is renamed into place, and for lists then installs them in order through CommonUtil. A
 * shared generation counter lets StopDownloading silence a run: each run keeps the value it
 * started with and checks it before each chunk it writes and before its final callbacks. connect
 * turns any non-200 answer into an exception, a 403 into MaintainException, so the worker can send
 * it to onServerMaintain instead of onDownloadFail.
 */
package com.gardetia.v8.bootloader.http;

import android.util.Log;

import com.gardetia.v8.bootloader.utils.CommonUtil;
import com.gardetia.v8.bootloader.utils.DownloadInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads over plain HttpURLConnection. Each call works on a thread of its own and calls its
 * listener from there; failures reach the listener as CommonUtil.GetHttpErrorMsg gives them.
 */
public class DownloadUtil {

    private static final String TAG = "DownloadUtil";
    /**
     * Message of MaintainException; ReadHttpFile has no maintenance branch, so there it reaches
     * GetHttpErrorMsg inside e.toString().
     */
    private static final String MAINTAIN = "Error-Forbidden-Maintain";

    private static final DownloadUtil sInstance = new DownloadUtil();

    /** Raised by StopDownloading: a download goes on, and calls back, only while its own value is current. */
    private final AtomicInteger mGeneration = new AtomicInteger();

    public static DownloadUtil get() {
        return sInstance;
    }

    /** Downloads url into saveDir/fileName. */
    public void download(String url, String fileName, String saveDir, DownloadListener listener) {
        // A single file goes through the same worker as a list, with install off, so only download
        // callbacks fire.
        DownloadInfo info = new DownloadInfo(url);
        info.setFileName(fileName);
        info.setSavePath(saveDir);
        ArrayList<DownloadInfo> infos = new ArrayList<>();
        infos.add(info);
        start(infos, false, listener);
    }

    /** Downloads each plug-in in turn, then installs them all into the plug-in framework. */
    public void download(ArrayList<DownloadInfo> infos, DownloadListener listener) {
        // The list is copied, so later changes by the caller do not reach the worker; an empty
        // list makes infos.get(-1) throw, which ends in onDownloadFail.
        start(new ArrayList<>(infos), true, listener);
    }

    /** Ends the download under way, with no further callback from it. */
    public void StopDownloading() {
        // A run inside fetch sees the new value at its next chunk, deletes its .tmp file and
        // throws "Stopped", and the checks in start then drop that failure.
        mGeneration.incrementAndGet();
    }

    public void ReadHttpFile(final String url, final ReadHttpListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = connect(url);
                    try {
                        // The body is read as UTF-8 and its lines joined with \n, so \r\n endings
                        // and a trailing newline are not kept.
                        listener.onReadHttpSuccess(url, String.join("\n", readLines(conn.getInputStream())));
                    } finally {
                        conn.disconnect();
                    }
                } catch (Exception e) {
                    // Every failure ends here, a 403 and a bad url included; there is no
                    // generation check, so StopDownloading does not reach this read.
                    listener.onReadHttpFail(url, CommonUtil.GetHttpErrorMsg(e.toString()));
                }
            }
        }).start();
    }

    private void start(final ArrayList<DownloadInfo> infos, final boolean install, final DownloadListener listener) {
        // Read on the calling thread: a StopDownloading made before this call leaves the run
        // going, one made after stops it.
        final int generation = mGeneration.get();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (int i = 0; i < infos.size(); i++) {
                        fetch(infos.get(i), i, infos.size(), generation, listener);
                    }
                    // All files are fetched but a stop came after the last chunk: no callback at
                    // all.
                    if (generation != mGeneration.get()) {
                        return;
                    }
                    // Success names the last file only; for plug-ins a then b it reports b and b's
                    // folder.
                    DownloadInfo last = infos.get(infos.size() - 1);
                    listener.onDownloadSuccess(last.getFileName(), last.getSavePath());
                    if (install) {
                        for (DownloadInfo info : infos) {
                            // Installing stops at the first failure and reports that file; later
                            // files are not tried.
                            if (!CommonUtil.InstallExternalPlugin(info.getSavePath() + File.separator + info.getFileName())) {
                                listener.onInstallFail(info.getFileName());
                                return;
                            }
                        }
                        // After the check above nothing looks at the generation again, so a stop
                        // during installing does not silence these callbacks.
                        listener.onInstallSuccess(last.getFileName());
                    }
                } catch (MaintainException e) {
                    if (generation == mGeneration.get()) {
                        listener.onServerMaintain(e.lines);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "download failed: " + e);
                    if (generation == mGeneration.get()) {
                        listener.onDownloadFail(CommonUtil.GetHttpErrorMsg(e.toString()));
                    }
                }
            }
        }).start();
    }

    private void fetch(DownloadInfo info, int index, int count, int generation, DownloadListener listener) throws IOException {
        Log.i(TAG, "fetch " + info);
        HttpURLConnection conn = connect(info.getUrl());
        try {
            // -1 when the server sends no length; then this file reports no progress.
            long length = conn.getContentLengthLong();
            File dir = new File(info.getSavePath());
            dir.mkdirs();
            // Writing under a .tmp name means the final name only ever holds a whole file.
            File temp = new File(dir, info.getFileName() + ".tmp");
            long done = 0;
            int percent = -1;
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    // Checked before each write, so a stop loses at most the chunk in hand; the
                    // try still closes both streams after the throw.
                    if (generation != mGeneration.get()) {
                        temp.delete();
                        throw new IOException("Stopped");
                    }
                    out.write(buf, 0, n);
                    done += n;
                    if (length > 0) {
                        // Progress over the whole list: each file is an equal share.
                        int p = (int) ((index * 100 + done * 100 / length) / count);
                        // File 2 of 3 (index 1), half done: (100 + 50) / 3 = 50; only a change of
                        // the whole percent calls back.
                        if (p != percent) {
                            percent = p;
                            listener.onDownloading(p);
                        }
                    }
                }
            }
            File target = new File(dir, info.getFileName());
            // The old file goes first, since renameTo can fail onto an existing target on some
            // platforms.
            target.delete();
            if (!temp.renameTo(target)) {
                throw new IOException("RenameFile");
            }
        } finally {
            conn.disconnect();
        }
    }

    /** Opens url; an answer other than 200 throws, with its code, or for 403 the maintenance lines. */
    private static HttpURLConnection connect(String url) throws IOException {
        // Only the prefix is checked, so both http and https pass; null or another scheme fails
        // before any connection.
        if (url == null || !url.startsWith("http")) {
            throw new IOException("Http Url Invalid");
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        // getResponseCode sends the request and waits for the answer's headers; 15 s to connect
        // and 30 s per read bound it.
        int code = conn.getResponseCode();
        if (code == HttpURLConnection.HTTP_OK) {
            return conn;
        }
        try {
            if (code == HttpURLConnection.HTTP_FORBIDDEN) {
                InputStream err = conn.getErrorStream();
                // A 403 with no error body gives an empty list of lines.
                throw new MaintainException(err == null ? new ArrayList<String>() : readLines(err));
            }
            throw new IOException(String.valueOf(code));
        } finally {
            conn.disconnect();
        }
    }

    /**
     * The reader closes in when done, so the stream given is always ended here.
     */
    private static ArrayList<String> readLines(InputStream in) throws IOException {
        ArrayList<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        }
        return lines;
    }

    /**
     * As an IOException it passes through the throws clauses of connect and fetch, and start
     * catches it before the general Exception branch.
     */
    private static class MaintainException extends IOException {
        final ArrayList<String> lines;

        MaintainException(ArrayList<String> lines) {
            super(MAINTAIN);
            this.lines = lines;
        }
    }
}
