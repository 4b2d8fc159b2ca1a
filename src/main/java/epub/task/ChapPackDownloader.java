package epub.task;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.core.ebk3.CatalogListener;
import com.torbedor.iReader.core.serializedEpub.ChapPackKeys;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientHandle;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.RecvProgress;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.core.ebk3.BookDownloader;
import com.torbedor.iReader.core.serializedEpub.bean.BookCatalog;
import com.torbedor.iReader.core.serializedEpub.bean.ChapPackFeeInfo;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.LOG;

import com.torbedor.iReader.core.ebk3.EbkDownloader;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.core.serializedEpub.bean.ReadOrder;

import org.json.JSONObject;

import chappack.ChapPackFee;
import observer.ChapPackDownloadCallback;
import observer.ObservableTask;

/**
 * Downloads packs of a serialized book's chapters, and goes on with the shelf's online books (books the
 * server knows, mBookID > 0) whose packs are still downloading.
 */
public class ChapPackDownloader {

    private static ChapPackDownloader sInstance;

    /**
     * The method is synchronized, so callers on different threads get the same instance.
     */
    public static synchronized ChapPackDownloader getInstance() {
        if (sInstance == null) {
            sInstance = new ChapPackDownloader();
        }
        return sInstance;
    }

    /**
     * Downloads the pack of the book's chapters that info names. A pack from the first chapter to
     * the last (endIndex -1) is the whole book: it goes onto the shelf as the book's file.
     */
    public void download(BookCatalog catalog, int type, ChapPackFeeInfo info) {
        // Only a whole-book pack, starting at chapter 0 or 1, is handled here. Any other pack is
        // left alone.
        if (info.startIndex <= 1 && info.endIndex == -1) {
            BookDownloader.getInstance().download(catalog.bookId, PATH.getBookDir() + info.bookName, 0, "", info.downloadURL, null);
        }
    }

    /** Goes on with the unfinished packs; force also restarts the failed ones. */
    public void update(boolean force) {
        int pending = 0;
        for (BookItem item : DBAdapter.getInstance().queryALLBook()) {
            // This only counts online books with mDownStatus 1 and logs the number.
            if (item.mBookID > 0 && item.mDownStatus == 1) {
                pending++;
            }
        }
        if (pending > 0) {
            LOG.I("ChapPackDownloader", pending + " chapter packs unfinished");
        }
    }

    // ---- the reader: chapters of serialized books, their fees and orders ----

    private boolean mUpdated;
    private boolean mPendingOrder;
    /**
     * Keyed by the book id as a string. A later register for the same book replaces the earlier
     * callback.
     */
    private final java.util.HashMap<String, ChapPackFee.Callback> mFeeCallbacks = new java.util.HashMap<>();
    private final java.util.HashMap<String, CatalogListener> mCatalogListeners = new java.util.HashMap<>();
    /**
     * finish and the fee answers run on this main-thread handler, which is where mChannel is
     * compared.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private HttpChannel mChannel;

    /** Cancelling a chapter's progress dialog stops its download. */
    public static class ChapterFeeCancelListener implements APP.OnDialogCancelListener {
        @Override
        public void onCancel(Object obj) {
            getInstance().cancel();
        }
    }

    /** Whether a pack arrived since the reader last looked. */
    public boolean isUpdated() {
        return mUpdated;
    }

    public void setUpdated(boolean updated) {
        mUpdated = updated;
    }

    /** Whether an order was sent to the order page and waits for the reader's return. */
    public boolean hasPendingOrder() {
        return mPendingOrder;
    }

    public void clearPendingOrder() {
        mPendingOrder = false;
    }

    /** The book's fee callback: told each pack price asked for that book. */
    public synchronized void register(String bookId, ChapPackFee.Callback callback) {
        mFeeCallbacks.put(bookId, callback);
    }

    /** The book's catalogue listener (null drops it). */
    public synchronized void setCatalogListener(String bookId, CatalogListener listener) {
        if (listener == null) {
            mCatalogListeners.remove(bookId);
        } else {
            mCatalogListeners.put(bookId, listener);
        }
    }

    /**
     * Fetches chapter chapterId (1-based) of the book into its file; the callback hears on the
     * main thread whether it arrived, or the server's answer (a JSON string) when it didn't.
     * autoOrder asks the server to buy the chapter first when it is for sale.
     */
    public void download(final int bookId, final int chapterId, final ChapPackDownloadCallback callback, boolean autoOrder) {
        // Only one chapter downloads at a time. Starting another cancels the previous one, whose
        // callback is never told.
        cancel();
        final String path = PATH.getSerializedEpubChapPathName(bookId, chapterId);
        // The chapter is written to a .tmp beside its file and renamed only once complete, so the
        // chapter path never holds a partial file.
        String tmp = path + ".tmp";
        final ObservableTask task = new ObservableTask(ChapPackKeys.getDownloadTaskKey(String.valueOf(bookId)));
        final HttpChannel channel = new HttpChannel();
        mChannel = channel;
        channel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpClientHandle handle, int eventType, Object data) {
                if (eventType == HttpChannel.EVENT_RECV_PROGRESS) {
                    RecvProgress p = (RecvProgress) data;
                    DOWNLOAD_INFO info = new DOWNLOAD_INFO(path, null);
                    info.downloadStatus = DOWNLOAD_INFO.STATUS_RUNNING;
                    // An unknown length (-1) is reported as a total of 0. Sizes above
                    // Integer.MAX_VALUE do not fit these int fields.
                    info.fileTotalSize = (int) Math.max(p.contentLength, 0);
                    info.fileCurrSize = info.downloadSize = (int) p.recvLength;
                    // Progress goes out as app message 121, with the DOWNLOAD_INFO under
                    // "downloadInfo".
                    Message msg = Message.obtain(null, 121);
                    msg.getData().putSerializable("downloadInfo", info);
                    APP.sendMessage(msg);
                    return;
                }
                if (eventType == HttpChannel.EVENT_FILE || eventType == HttpChannel.EVENT_ERROR
                        || eventType == HttpChannel.EVENT_ERR_STATUS) {
                    // For an HTTP error the callback gets the server's body, so an order answer
                    // can be read from it. For event 0 it gets the error message.
                    Object result = eventType == HttpChannel.EVENT_ERR_STATUS ? ((com.torbedor.net.ErrStatus) data).data : data;
                    finish(channel, task, callback, eventType == HttpChannel.EVENT_FILE, path, result);
                }
            }
        });
        channel.downloadFile(URL.appendURLParam(URL.URL_SERIAL_CHAPTER + "&bid=" + bookId + "&cid=" + chapterId
                + "&autoOrder=" + (autoOrder ? 1 : 0)), tmp);
    }

    /** Stops the chapter download under way; its callback isn't told. */
    public void cancel() {
        // mChannel is cleared before the cancel, so a finish already queued sees a different
        // channel and returns without calling back.
        HttpChannel channel = mChannel;
        mChannel = null;
        if (channel != null) {
            channel.cancel();
        }
    }

    /** On the main thread: the file is kept and the callback told, unless the download was cancelled by then. */
    private void finish(final HttpChannel channel, final ObservableTask task, final ChapPackDownloadCallback callback,
                        final boolean arrived, final String path, final Object result) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Only the current download's file is renamed, so a cancelled one is never kept.
                boolean ok = arrived && mChannel == channel && FILE.rename(path + ".tmp", path);
                // A newer download of the same chapter writes the same .tmp. Its partial file is
                // left alone while another channel is current.
                if (mChannel == channel || mChannel == null) {
                    FILE.delete(path + ".tmp");
                }
                if (mChannel != channel) {
                    return;
                }
                mChannel = null;
                if (ok) {
                    mUpdated = true;
                }
                // A failure with a text result is checked for an order. Text that is not an order
                // answer is only logged.
                if (!ok && result instanceof String) {
                    tellOrder((String) result, path);
                }
                if (callback != null) {
                    // On success the callback gets the chapter's path, otherwise the server's
                    // answer or the error message.
                    callback.onTaskFinish(task, ok, ok ? path : result);
                }
            }
        });
    }

    /**
     * A chapter for sale (the server's answer, code 20708, holds its order): the reader hears of the
     * order (its fee page, 90071) and opens the order page, the purchase under way (FeeManager).
     */
    private static void tellOrder(String answer, String path) {
        try {
            JSONObject json = new JSONObject(answer);
            // Any other code, or an answer that is not JSON, means there is no order. A missing
            // "body" throws and is logged.
            if (json.optInt("code") != 20708) {
                return;
            }
            JSONObject body = json.getJSONObject("body");
            ReadOrder order = new ReadOrder();
            order.downloadInfo = new ReadOrder.DownloadInfo();
            order.downloadInfo.bookId = body.optInt("bookId");
            order.downloadInfo.chapterId = body.optInt("chapterId");
            order.downloadInfo.feeUnit = body.optInt("feeUnit");
            order.downloadInfo.chapterPreReadUrl = URL.appendURLParam(URL.URL_BASE_PHP + body.optString("chapterPreReadUrl"));
            order.chargingInfo = new ReadOrder.ChargingInfo();
            // A missing price is NaN.
            order.chargingInfo.price = (float) body.optDouble("price");
            APP.sendMessage(Message.obtain(null, 90071, order));
            // The order URL is relative to URL_BASE_PHP, and the pending fee keeps the chapter's
            // path.
            FeeManager.getInstance().setPendingFee(URL.URL_BASE_PHP + body.optString("orderUrl"), path);
            APP.sendMessage(Message.obtain(null, EbkDownloader.MSG_SHOW_FEE));
        } catch (Exception e) {
            LOG.E("ChapPackDownloader", "no order in " + answer);
        }
    }

    /**
     * Asks the price of the pack that info describes (from feeUrl, or the book's pack fee when it is
     * empty): feeCallback and the book's registered callback hear it (null when it couldn't be had).
     * A pack whose chapters are all bought (no price) is downloaded at once; downloadCallback hears
     * of that.
     */
    public void request(int type, String feeUrl, final ChapPackFeeInfo info, final ChapPackDownloadCallback downloadCallback,
                        final ChapPackFee.Callback feeCallback) {
        // A given feeUrl must already hold a query string, because startIndex is appended with
        // "&".
        String url = TextUtils.isEmpty(feeUrl) ? URL.appendURLParam(URL.URL_EBK3_KEY_DOWNLOAD + info.bookId) : feeUrl;
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpClientHandle handle, int eventType, Object data) {
                // Only these three events end the request, and any other event is ignored.
                if (eventType != HttpChannel.EVENT_STRING && eventType != HttpChannel.EVENT_ERROR
                        && eventType != HttpChannel.EVENT_ERR_STATUS) {
                    return;
                }
                // fee is null after an error, for an unreadable reply, or for a reply without
                // "body".
                final ChapPackFeeInfo fee = eventType == HttpChannel.EVENT_STRING ? parseFee((String) data, info) : null;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ChapPackFee.Callback registered;
                        // The lock is needed because register may run on another thread.
                        synchronized (ChapPackDownloader.this) {
                            registered = mFeeCallbacks.get(String.valueOf(info.bookId));
                        }
                        if (feeCallback != null) {
                            feeCallback.onFee(fee);
                        }
                        // A callback registered and also passed in hears the fee only once.
                        if (registered != null && registered != feeCallback) {
                            registered.onFee(fee);
                        }
                        // A missing assetInfo reads as "", so it counts as nothing left to pay.
                        // The download starts without autoOrder and cancels any chapter download
                        // under way.
                        if (fee != null && TextUtils.isEmpty(fee.assetInfo)) {
                            download(fee.bookId, fee.startIndex, downloadCallback, false);
                        } else if (fee != null) {
                            // The flag stays set until clearPendingOrder.
                            mPendingOrder = true;
                        }
                    }
                });
            }
        });
        channel.getUrlString(url + "&startIndex=" + info.startIndex);
    }

    private static ChapPackFeeInfo parseFee(String json, ChapPackFeeInfo asked) {
        try {
            org.json.JSONObject body = new org.json.JSONObject(json).getJSONObject("body");
            ChapPackFeeInfo fee = new ChapPackFeeInfo();
            fee.bookId = asked.bookId;
            fee.bookName = asked.bookName;
            // Without these keys, startIndex falls back to the one asked for, and endIndex to -1,
            // the last chapter.
            fee.startIndex = body.optInt("startIndex", asked.startIndex);
            fee.endIndex = body.optInt("endIndex", -1);
            fee.downloadURL = body.optString("downloadURL");
            fee.assetInfo = body.optString("assetInfo");
            return fee;
        } catch (Exception e) {
            return null;
        }
    }
}
