/*
 * A process-wide singleton. The caller sets the receiver's address, may ask which file types it
 * takes, then queues files either through setSendList and startSend or through uploadFiles. All
 * network work runs on a single-thread executor, so requests and uploads go one at a time, in the
 * order they were queued across calls. The lists are guarded by the instance's lock, while each
 * item's status and size are written by the worker thread. Callback results are posted to the main
 * looper, and progress goes out as broadcasts. release cancels the work and resets the state for
 * the next receiver.
 */
package wifisend;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.local.fileindex.FileIndexItem;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends book files to a WiFi receiver (another device) at its address: asks it which file types it
 * takes (GET supported), then uploads the files one after another (POST upload?name=, the file as
 * the body). The upload list keeps each file's progress and status; its changes are broadcast through
 * ActionManager: ACTION_WIFI_SENDING (current, total, error and the item's index),
 * ACTION_WIFI_SENDING_DATACHANGED (list), ACTION_WIFI_SENDING_LAST_FAIL (msg),
 * ACTION_WIFI_SERVER_EXIT and ACTION_WIFI_SENDING_DUMPEPUB (list, dumpList: files already sent).
 */
public class WifiSendManager {

    /**
     * In this class both methods are called on the main thread, posted through mMainHandler.
     */
    public interface WifiSendCallback<T> {
        void onSuccess(T t);

        void onError(int errorCode, String errorMsg);
    }

    /**
     * Applies to every request: the type query, the upload and the liveness probe.
     */
    private static final int CONNECT_TIMEOUT_MS = 10000;
    /** The receiver answers an upload once it has kept the whole file. */
    private static final int READ_TIMEOUT_MS = 30000;
    /**
     * Created lazily, under the class lock, in getInstance.
     */
    private static WifiSendManager sInstance;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<FileIndexItem> mUploadList = new ArrayList<>();
    /**
     * Files picked for sending before startSend moves them into the upload list. They are never
     * broadcast.
     */
    private final ArrayList<FileIndexItem> mSendList = new ArrayList<>();
    /**
     * A single thread keeps one request at a time. The field is not final because release swaps in
     * a new executor.
     */
    private ExecutorService mWorker = Executors.newSingleThreadExecutor();
    /**
     * Read when work is queued and captured there, so a later setServerUrl or release does not
     * redirect work that is already queued.
     */
    private volatile String mServerUrl;

    public static synchronized WifiSendManager getInstance() {
        if (sInstance == null) {
            sInstance = new WifiSendManager();
        }
        return sInstance;
    }

    public void setServerUrl(String url) {
        mServerUrl = url == null ? null : url.replaceAll("/+$", "");
    }

    /** The files given to send, in order, with their progress and status. */
    public synchronized List<FileIndexItem> getUploadList() {
        // Returns the live list itself, not a copy, so changes made by enqueue or release show
        // through it.
        return mUploadList;
    }

    public synchronized void clearSendList(WifiSendCallback<Void> callback) {
        mSendList.clear();
        // The list is already empty when this returns, but the callback runs later, on the main
        // thread.
        deliver(callback, null);
    }

    /** Empties the upload list (a file being sent is sent to its end). */
    public synchronized void clearUploadList() {
        for (FileIndexItem item : mUploadList) {
            // The worker still holds these items in its own list. Marking them failed makes its
            // loop skip them, since it sends only items that are waiting. A file that is already
            // sending is left as it is.
            if (item.mUploadStatus == FileIndexItem.UPLOAD_WAIT) {
                item.mUploadStatus = FileIndexItem.UPLOAD_FAIL;
            }
        }
        mUploadList.clear();
        broadcastList();
    }

    /** Asks the receiver which file types it takes (their extensions). */
    public void requestSupportedList(final WifiSendCallback<List<String>> callback) {
        // The address is captured now, so the query goes to the receiver that was set when the
        // call was made.
        final String server = mServerUrl;
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The reply must be a JSON array of strings. Network and parse errors both
                    // land in the catch below.
                    JSONArray types = new JSONArray(get(server + "/supported"));
                    final List<String> list = new ArrayList<>();
                    for (int i = 0; i < types.length(); i++) {
                        list.add(types.getString(i));
                    }
                    deliver(callback, list);
                } catch (final Exception e) {
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // String.valueOf turns a null message into "null". The error code is
                            // always -1.
                            callback.onError(-1, String.valueOf(e.getMessage()));
                        }
                    });
                }
            }
        });
    }

    public synchronized void setSendList(List<FileIndexItem> list) {
        mSendList.clear();
        if (list != null) {
            mSendList.addAll(list);
        }
    }

    /** Sends the send list; the callback hears when it has been handed to the upload list. */
    public void startSend(WifiSendCallback<Void> callback) {
        ArrayList<FileIndexItem> list;
        synchronized (this) {
            // The list is copied and cleared under the lock, so files picked while this runs start
            // a new send list.
            list = new ArrayList<>(mSendList);
            mSendList.clear();
        }
        enqueue(list);
        // Fires once the files are queued, not when they are uploaded.
        deliver(callback, null);
    }

    /**
     * Sends the files. Unless noDump, files that were sent already are first put to the user
     * (ACTION_WIFI_SENDING_DUMPEPUB) and nothing is sent yet.
     */
    public void uploadFiles(ArrayList<FileIndexItem> list, boolean noDump) {
        // A duplicate is a path that matches an item already marked done in the upload list;
        // waiting or failed copies don't count. With a.epub done and a list of [a.epub, b.epub],
        // the dump is [a.epub] and nothing is queued until the caller calls again with noDump.
        if (!noDump) {
            ArrayList<FileIndexItem> dump = new ArrayList<>();
            synchronized (this) {
                for (FileIndexItem item : list) {
                    for (FileIndexItem sent : mUploadList) {
                        if (sent.mUploadStatus == FileIndexItem.UPLOAD_DONE && sent.mFilePath.equals(item.mFilePath)) {
                            dump.add(item);
                            break;
                        }
                    }
                }
            }
            if (!dump.isEmpty()) {
                Intent intent = new Intent("ACTION_WIFI_SENDING_DUMPEPUB");
                // The whole list travels with the dump, so whoever handles the broadcast can send
                // it again with noDump set.
                intent.putExtra("list", list);
                intent.putExtra("dumpList", dump);
                ActionManager.sendBroadcast(intent);
                return;
            }
        }
        enqueue(list);
    }

    /** Stops sending to this receiver: what waits is dropped with the upload list. */
    public synchronized void release() {
        // shutdownNow interrupts the running task, whose loop checks for interruption before each
        // file.
        mWorker.shutdownNow();
        // A fresh executor lets the manager be used again after a release.
        mWorker = Executors.newSingleThreadExecutor();
        mUploadList.clear();
        mSendList.clear();
        mServerUrl = null;
    }

    private void enqueue(List<FileIndexItem> list) {
        final ArrayList<FileIndexItem> added = new ArrayList<>();
        synchronized (this) {
            for (FileIndexItem file : list) {
                // A new item is built from each path, so the queued copy's status and progress are
                // separate from the caller's objects.
                FileIndexItem item = new FileIndexItem(new java.io.File(file.mFilePath));
                mUploadList.add(item);
                added.add(item);
            }
        }
        // The list is broadcast before the work is queued, so the new entries appear before any
        // progress for them.
        broadcastList();
        final String server = mServerUrl;
        // Captured so the task goes to the executor that was current at call time, even if release
        // replaces it.
        final ExecutorService worker = mWorker;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                for (FileIndexItem item : added) {
                    // An interrupt from release stops the loop before the next file.
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }
                    // Only items still waiting when their turn comes are sent; items failed by
                    // clearUploadList or failWaiting are skipped.
                    if (item.mUploadStatus == FileIndexItem.UPLOAD_WAIT) {
                        send(server, item);
                    }
                }
            }
        });
    }

    private void send(String server, FileIndexItem item) {
        item.mUploadStatus = FileIndexItem.UPLOAD_SENDING;
        broadcastProgress(item);
        HttpURLConnection conn = null;
        try {
            // The file name is URL-encoded as UTF-8, so "a b.epub" is sent as "a+b.epub".
            conn = (HttpURLConnection) new URL(server + "/upload?name=" + URLEncoder.encode(item.mFileName, "UTF-8")).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // Streams the body without buffering the whole file. The body must then be exactly
            // mTotalSize bytes long.
            conn.setFixedLengthStreamingMode(item.mTotalSize);
            try (InputStream in = new FileInputStream(item.mFilePath); OutputStream out = conn.getOutputStream()) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    // Adds to the item's running byte count, and a progress broadcast goes out
                    // after each chunk of up to 8 KB.
                    item.mUploadSize += n;
                    broadcastProgress(item);
                }
            }
            // Waits for the receiver's answer, bounded by the 30 s read timeout.
            int status = conn.getResponseCode();
            // Any status other than 200 counts as a failure, 201 included.
            item.mUploadStatus = status == HttpURLConnection.HTTP_OK ? FileIndexItem.UPLOAD_DONE : FileIndexItem.UPLOAD_FAIL;
            broadcastProgress(item);
            if (item.mUploadStatus == FileIndexItem.UPLOAD_FAIL) {
                Intent intent = new Intent("ACTION_WIFI_SENDING_LAST_FAIL");
                intent.putExtra("msg", item.mFileName + ": " + conn.getResponseMessage());
                ActionManager.sendBroadcast(intent);
            }
        } catch (IOException e) {
            item.mUploadStatus = FileIndexItem.UPLOAD_FAIL;
            broadcastProgress(item);
            // An I/O error alone does not end the session. Only when the /supported probe also
            // fails are all waiting files marked failed and the exit broadcast. Otherwise only
            // this file fails and the loop goes on.
            if (!isServerAlive(server)) {
                failWaiting();
                ActionManager.sendBroadcast(new Intent("ACTION_WIFI_SERVER_EXIT"));
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * The reply body is ignored; only an IOException counts as the receiver being gone.
     */
    private boolean isServerAlive(String server) {
        try {
            get(server + "/supported");
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The receiver is gone: nothing that waits can be sent. */
    private void failWaiting() {
        List<FileIndexItem> list;
        synchronized (this) {
            // The list is copied under the lock, so the broadcasts below run without holding it.
            list = new ArrayList<>(mUploadList);
        }
        for (FileIndexItem item : list) {
            if (item.mUploadStatus == FileIndexItem.UPLOAD_WAIT) {
                item.mUploadStatus = FileIndexItem.UPLOAD_FAIL;
                broadcastProgress(item);
            }
        }
    }

    /**
     * HttpURLConnection throws IOException from getInputStream for error statuses, so a 4xx or 5xx
     * reply is reported as a failure here too.
     */
    private static String get(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    /**
     * current counts finished items, whether done or failed, across the whole list, and error
     * counts the failed ones among them. With four items (one done, one failed, one sending, one
     * waiting) it sends current 2, error 1 and total 4. index is -1 once the item has been cleared
     * from the list.
     */
    private void broadcastProgress(FileIndexItem item) {
        int current = 0;
        int error = 0;
        int index;
        int total;
        synchronized (this) {
            index = mUploadList.indexOf(item);
            total = mUploadList.size();
            for (FileIndexItem i : mUploadList) {
                if (i.mUploadStatus == FileIndexItem.UPLOAD_DONE || i.mUploadStatus == FileIndexItem.UPLOAD_FAIL) {
                    current++;
                }
                if (i.mUploadStatus == FileIndexItem.UPLOAD_FAIL) {
                    error++;
                }
            }
        }
        Intent intent = new Intent("ACTION_WIFI_SENDING");
        intent.putExtra("current", current);
        intent.putExtra("total", total);
        intent.putExtra("error", error);
        intent.putExtra("index", index);
        ActionManager.sendBroadcast(intent);
    }

    private void broadcastList() {
        Intent intent = new Intent("ACTION_WIFI_SENDING_DATACHANGED");
        synchronized (this) {
            // A copy is taken under the lock, so the broadcast list does not change after it is
            // sent.
            intent.putExtra("list", new ArrayList<>(mUploadList));
        }
        ActionManager.sendBroadcast(intent);
    }

    /**
     * A null callback is allowed. onSuccess is always posted to the main looper, even when the
     * caller is already on it.
     */
    private <T> void deliver(final WifiSendCallback<T> callback, final T value) {
        if (callback == null) {
            return;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(value);
            }
        });
    }
}
