package com.torbedor.iReader.fileDownload.apk;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The app's update package: an update found earlier leaves its address in the preferences; the
 * start picks it up (prepare) and downloads it to the cache directory (start), then clears it.
 */
public class ApkDownloader {

    public static final String KEY_APK_URL = "apk_update_url";

    private static String sUrl;
    private static boolean sRunning;

    /** Reads the pending update's address. */
    public static synchronized void prepare() {
        String url = SPHelper.getInstance().getString(KEY_APK_URL, "");
        // An empty stored address means no update is pending.
        sUrl = url.length() == 0 ? null : url;
    }

    /** Downloads the pending update, when there is one, on its own thread. */
    public static synchronized void start() {
        // sRunning keeps a second start from launching a parallel download.
        if (sUrl == null || sRunning) {
            return;
        }
        // Copied under the lock, so the thread reads no static outside it.
        final String url = sUrl;
        sRunning = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok = download(url, PATH.getCacheDir() + "update.apk");
                // The same class lock that prepare and start hold.
                synchronized (ApkDownloader.class) {
                    sRunning = false;
                    // On failure the address stays in sUrl and the preferences, so a later start
                    // tries again.
                    if (ok) {
                        sUrl = null;
                        SPHelper.getInstance().setString(KEY_APK_URL, "");
                    }
                }
            }
        }).start();
    }

    private static boolean download(String url, String path) {
        // The copy goes to a .tmp file and is renamed to update.apk only after the copy succeeds.
        String tmp = path + ".tmp";
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            // Any status other than 200 counts as failure.
            if (conn.getResponseCode() != 200) {
                return false;
            }
            try (InputStream in = conn.getInputStream()) {
                if (FILE.copy(in, tmp) < 0) {
                    return false;
                }
            }
            return FILE.rename(tmp, path);
        } catch (Exception e) {
            LOG.E("ApkDownloader", "update not downloaded: " + e);
            return false;
        }
    }
}
