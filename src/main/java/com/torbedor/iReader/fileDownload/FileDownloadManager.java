package com.torbedor.iReader.fileDownload;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.tools.FILE;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

import task.TaskBase;

/**
 * The books reserved for download in the background: a record per book file (path to download
 * address), kept in the preferences.
 */
public class FileDownloadManager {

    /**
     * Names one JSON object in the preferences that maps each book file's path to its address.
     */
    public static final String KEY_RECORDS = "file_download_records";

    private static final FileDownloadManager sInstance = new FileDownloadManager();

    public static FileDownloadManager getInstance() {
        return sInstance;
    }

    /**
     * Text that cannot be parsed reads as no records, and the next save replaces it.
     */
    private JSONObject load() {
        try {
            return new JSONObject(SPHelper.getInstance().getString(KEY_RECORDS, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** Drops the records whose book file is gone (deleted by the user). */
    public synchronized void checkBookAndDeleteRecord() {
        // Read, change and save run under this object's lock, so this class's methods cannot lose
        // each other's edits.
        JSONObject records = load();
        boolean changed = false;
        for (Iterator<String> it = records.keys(); it.hasNext(); ) {
            if (!FILE.isExist(it.next())) {
                it.remove();
                changed = true;
            }
        }
        // The records are written back only when something was dropped.
        if (changed) {
            SPHelper.getInstance().setString(KEY_RECORDS, records.toString());
        }
    }

    public static final String ACTION_DOWNLOAD_CHANGED = "action_file_download_changed";
    public static final String EXTRA_FILE_PATH = "filePathName";

    /**
     * These are in memory only and keyed by file path, so they are gone when the process ends,
     * unlike the records.
     */
    private final HashMap<String, FileDownloadInfor> mProperties = new HashMap<>();
    private final HashMap<String, FileDownload> mTasks = new HashMap<>();

    /**
     * The file's download record. A skin's zip in the download folder ("<name>.zip") that has no
     * record yet gets one: the skin of that name from the server's skins, done when its zy.skin
     * is unpacked. Null for any other unknown path.
     */
    public synchronized FileDownloadInfor getProperty(String filePath) {
        if (filePath == null) {
            return null;
        }
        FileDownloadInfor infor = mProperties.get(filePath);
        File file = new File(filePath);
        if (infor == null && filePath.startsWith(FileDownloadConfig.getDownloadFullPath("")) && file.getName().endsWith(".zip")) {
            // Drops the four characters of ".zip", so "night.zip" gives the skin name "night" and
            // the address URL_SKIN_DOWNLOAD + "night.zip".
            String name = file.getName().substring(0, file.getName().length() - 4);
            infor = new FileDownloadInfor(FileDownloadInfor.TYPE_SKIN, filePath, 0, URL.URL_SKIN_DOWNLOAD + file.getName(), null,
                    name, "", "1.0", null, null, 0, file.getName(), true, null, null, null);
            // An unpacked zy.skin counts as done, and both sizes are set to the zip's size on
            // disk.
            if (FILE.isExist(FileDownloadConfig.getSkinUnzipDstPath(name) + File.separator + "zy.skin")) {
                infor.mDownload_INFO.downloadStatus = DOWNLOAD_INFO.STATUS_FINISH;
                infor.mDownload_INFO.fileTotalSize = infor.mDownload_INFO.downloadSize = (int) FILE.getSize(filePath);
            }
            // Cached even when unfinished, so later calls share this object instead of building a
            // new one.
            mProperties.put(filePath, infor);
        }
        return infor;
    }

    /** The file's download task (running, paused or ended), or null when none was started. */
    public synchronized FileDownload getTask(String filePath) {
        return mTasks.get(filePath);
    }

    /** Starts the file's download, or pauses it while it runs. */
    public synchronized void changeStatus(String filePath) {
        FileDownloadInfor infor = getProperty(filePath);
        if (infor == null || infor.mDownload_INFO.downloadUrl == null) {
            return;
        }
        FileDownload task = mTasks.get(filePath);
        // A running task is paused and kept. Any other task (paused, failed, finished) is replaced
        // by a new one on the same record.
        if (task != null && task.getStatus() == TaskBase.STATUS_RUNNING) {
            task.pause();
            return;
        }
        task = new FileDownload(infor);
        mTasks.put(filePath, task);
        task.execute();
    }

    /** A recommended book that is opened is the user's now: its download record goes. */
    public synchronized void removeRecommedDb(String bookPath, int type, int bookId) {
        JSONObject records = load();
        if (bookPath != null && records.remove(bookPath) != null) {
            SPHelper.getInstance().setString(KEY_RECORDS, records.toString());
        }
    }

    // ---- the plug-ins' packages (the reader's dictionary) ----

    /**
     * Downloads the plug-in's package from the server into the download folder under the plug-in's
     * id (FileDownloadConfig.getDownloadFullPath(id)) and unpacks it into the plug-in's folder; a
     * download of it that runs goes on.
     */
    public synchronized void downloadPlugin(String pluginId) {
        // The package is saved under the bare id, with no extension, while its address ends in
        // id.zip.
        String path = FileDownloadConfig.getDownloadFullPath(pluginId);
        FileDownload task = mTasks.get(path);
        // A running download is left alone, so unlike changeStatus a second call never pauses it.
        if (task != null && task.getStatus() == TaskBase.STATUS_RUNNING) {
            return;
        }
        // The record is replaced on each call, so an earlier finished or failed status does not
        // carry over.
        mProperties.put(path, new FileDownloadInfor(FileDownloadInfor.TYPE_PLUGIN, path, 0, URL.URL_PLUGIN_DOWNLOAD + pluginId + ".zip",
                null, pluginId, "", null, null, null, 0, pluginId + ".zip", true, null, null, null));
        changeStatus(path);
    }
}
