package com.torbedor.iReader.fileDownload;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.tools.FILE;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * The books reserved for download in the background: a record per book file (path to download
 * address), kept in the preferences.
 */
public class FileDownloadManager {

    public static final String KEY_RECORDS = "file_download_records";

    private static final FileDownloadManager sInstance = new FileDownloadManager();

    public static FileDownloadManager getInstance() {
        return sInstance;
    }

    private JSONObject load() {
        try {
            return new JSONObject(SPHelper.getInstance().getString(KEY_RECORDS, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** Drops the records whose book file is gone (deleted by the user). */
    public synchronized void checkBookAndDeleteRecord() {
        JSONObject records = load();
        boolean changed = false;
        for (Iterator<String> it = records.keys(); it.hasNext(); ) {
            if (!FILE.isExist(it.next())) {
                it.remove();
                changed = true;
            }
        }
        if (changed) {
            SPHelper.getInstance().setString(KEY_RECORDS, records.toString());
        }
    }
}
