/*
 * Maps each book's file path to its DOWNLOAD_INFO in one instance made at class load, with every
 * method locking it. Nothing here removes an entry, so every file ever set stays listed for the
 * run.
 */
package com.torbedor.iReader.core.ebk3;

import com.torbedor.iReader.core.download.DOWNLOAD_INFO;

import java.util.HashMap;
import java.util.Map;

/** The books' downloads under way or ended in this run, by the file they write. */
public class DownloadManager {
    private static final DownloadManager sInstance = new DownloadManager();
    private final Map<String, DOWNLOAD_INFO> mInfos = new HashMap<>();

    public static DownloadManager getInstance() {
        return sInstance;
    }

    public synchronized DOWNLOAD_INFO getDownloadInfo(String filePath) {
        return mInfos.get(filePath);
    }

    /**
     * The first call for a path creates its entry; later calls overwrite its URL and status. The
     * returned object is the stored entry itself, so changes made to it show up in
     * getDownloadInfo.
     */
    public synchronized DOWNLOAD_INFO setStatus(String filePath, String url, int status) {
        DOWNLOAD_INFO info = mInfos.get(filePath);
        if (info == null) {
            info = new DOWNLOAD_INFO(filePath, url);
            mInfos.put(filePath, info);
        }
        info.downloadUrl = url;
        info.downloadStatus = status;
        return info;
    }
}
