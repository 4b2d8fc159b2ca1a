package com.torbedor.iReader.core.ebk3;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.net.ErrStatus;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientHandle;
import com.torbedor.net.HttpEventListener;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * The chapters of online books being fetched from the book server's chapter endpoint, by their file
 * (PATH.getChapPathName, the chapter's 0-based index), and each book's state. The reader's handler
 * hears MSG_CHAP_FINISH or MSG_CHAP_FAIL with the file; a chapter that is for sale isn't sent but
 * its order is: it becomes the purchase under way (FeeManager) and the reader opens the order page
 * (MSG_SHOW_FEE). The result is told on the main thread; a chapter cancelled by then is not reported.
 */
public class EbkDownloader {
    public static final int MSG_CHAP_FINISH = 111;
    public static final int MSG_CHAP_FAIL = 112;
    public static final int MSG_SHOW_FEE = 600;
    /**
     * The "code" in a failure answer's JSON that marks the chapter as for sale.
     */
    private static final int CODE_NEED_BUY = 20708;

    private static final EbkDownloader sInstance = new EbkDownloader();
    /**
     * The running downloads by key. finish compares the stored channel with its own to tell a
     * current download from a cancelled or replaced one.
     */
    private final LinkedHashMap<String, HttpChannel> mTasks = new LinkedHashMap<>();
    private final HashMap<Integer, Integer> mBookStatus = new HashMap<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public static EbkDownloader getInstance() {
        return sInstance;
    }

    /** Fetches a chapter (type 0 for reading, 1 for the cache); its key (the chapter's file) cancels it. */
    public synchronized String download(int bookId, int chapId, int type) {
        final String key = PATH.getChapPathName(bookId, chapId);
        // A chapter already being fetched is not asked for twice, and the caller gets the same
        // key. type is not part of the key, so a reading request and a caching request share one
        // download.
        if (mTasks.containsKey(key)) {
            return key;
        }
        String tmp = key + ".tmp";
        new java.io.File(key).getParentFile().mkdirs();
        final HttpChannel channel = new HttpChannel();
        // The channel is stored before the transfer starts, so finish always finds it unless it
        // was cancelled.
        mTasks.put(key, channel);
        channel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpClientHandle handle, final int eventType, final Object data) {
                if (eventType == HttpChannel.EVENT_FILE || eventType == HttpChannel.EVENT_ERROR
                        || eventType == HttpChannel.EVENT_ERR_STATUS) {
                    // told on the main thread, unless cancelled by then
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            finish(key, channel, eventType, data);
                        }
                    });
                }
            }
        });
        // The server counts chapters from 1: index 0 is sent as cid=1.
        channel.downloadFile(URL.appendURLParam(URL.URL_SERIAL_CHAPTER + "&bid=" + bookId + "&cid=" + (chapId + 1)), tmp);
        return key;
    }

    private void finish(String key, HttpChannel channel, int eventType, Object data) {
        String tmp = key + ".tmp";
        synchronized (this) {
            // The channel is no longer current. Its ".tmp" is deleted only if no newer download of
            // the same chapter is running, because that download writes to the same ".tmp".
            if (mTasks.get(key) != channel) {
                if (!mTasks.containsKey(key)) {
                    FILE.delete(tmp);
                }
                return;
            }
            // The key is removed before reporting, so the chapter can be fetched again while the
            // messages are still pending.
            mTasks.remove(key);
        }
        if (eventType == HttpChannel.EVENT_FILE && FILE.rename(tmp, key)) {
            APP.sendMessage(Message.obtain(null, MSG_CHAP_FINISH, key));
            return;
        }
        FILE.delete(tmp);
        // Only a non-success status carries an answer in which to look for an order.
        String orderUrl = eventType == HttpChannel.EVENT_ERR_STATUS ? orderUrl(((ErrStatus) data).data) : null;
        // A chapter for sale sends MSG_SHOW_FEE and then MSG_CHAP_FAIL as well.
        if (orderUrl != null) {
            FeeManager.getInstance().setPendingFee(URL.URL_BASE_PHP + orderUrl, key);
            APP.sendMessage(Message.obtain(null, MSG_SHOW_FEE));
        }
        APP.sendMessage(Message.obtain(null, MSG_CHAP_FAIL, key));
    }

    /** The order page's address in a "for sale" answer, null for another failure. */
    private static String orderUrl(String answer) {
        try {
            JSONObject json = new JSONObject(answer);
            // Any other code, a missing body or orderUrl, or text that isn't JSON gives null.
            return json.optInt("code") == CODE_NEED_BUY ? json.getJSONObject("body").optString("orderUrl", null) : null;
        } catch (Exception e) {
            return null;
        }
    }

    public synchronized void cancelDownload(String chapPath) {
        // Removing the key first makes finish ignore the channel's late result and delete its
        // ".tmp".
        HttpChannel channel = mTasks.remove(chapPath);
        if (channel != null) {
            channel.cancel();
        }
    }

    /** Stops the book's chapter downloads. */
    public synchronized void stopBookTasks(int bookId, int type) {
        // Every chapter of a book lies in chapter 0's folder. The prefix is chapter 0's path up to
        // and including its last '/'. type is not used.
        String prefix = PATH.getChapPathName(bookId, 0);
        prefix = prefix.substring(0, prefix.lastIndexOf('/') + 1);
        Iterator<String> it = mTasks.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            if (key.startsWith(prefix)) {
                mTasks.get(key).cancel();
                // Removing through the iterator keeps the loop over the key set valid.
                it.remove();
            }
        }
    }

    public synchronized void setBookStatus(int bookId, int status) {
        mBookStatus.put(bookId, status);
    }
}
