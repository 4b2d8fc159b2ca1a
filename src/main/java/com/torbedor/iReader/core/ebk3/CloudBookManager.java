/*
 * Keeps one Download per temporary path in a map held by a single lazily created instance, and
 * every method locks that instance. Each new Download is handed this manager.
 */
package com.torbedor.iReader.core.ebk3;

import com.torbedor.iReader.core.download.Download;

import java.util.HashMap;
import java.util.Map;

/** The downloads of cloud books, by the temporary path each one writes to. */
public class CloudBookManager {
    private static CloudBookManager sInstance;
    private final Map<String, Download> mDownloads = new HashMap<>();

    public static synchronized CloudBookManager getInstance() {
        if (sInstance == null) {
            sInstance = new CloudBookManager();
        }
        return sInstance;
    }

    /**
     * A second call with the same tmpPath replaces the kept Download, so getDownload then returns
     * only the newer one.
     */
    public synchronized Download addDownload(String tmpPath) {
        Download download = new Download(this, tmpPath);
        mDownloads.put(tmpPath, download);
        return download;
    }

    public synchronized Download getDownload(String tmpPath) {
        return mDownloads.get(tmpPath);
    }

    public synchronized void remove(String tmpPath) {
        mDownloads.remove(tmpPath);
    }
}
