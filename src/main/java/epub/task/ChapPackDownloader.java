package epub.task;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.core.ebk3.CatalogListener;
import com.torbedor.iReader.core.serializedEpub.ChapPackKeys;
import com.torbedor.iReader.core.serializedEpub.bean.ChapPackFeeInfo;

import java.util.HashMap;

import chappack.ChapPackFee;
import chappack.ChapPackTask;
import observer.ChapPackDownloadCallback;

/**
 * Cloud books' chapter packs: a pack's price asked for (request), a chapter fetched after it was
 * bought (download), the order waiting while the order page shows, and the catalogue's listener of
 * each book. The purchase answers unpaid here, so no order is left waiting.
 */
public class ChapPackDownloader {
    private static final ChapPackDownloader sInstance = new ChapPackDownloader();

    /** Cancelling the order's progress dialog drops the chapter-pack tasks. */
    public static class ChapterFeeCancelListener implements APP.OnDialogCancelListener {
        @Override
        public void onCancel(Object obj) {
            ChapPackTaskManager.getInstance().cancelAll();
        }
    }

    private final HashMap<String, ChapPackFee.Callback> mFeeCallbacks = new HashMap<>();
    private final HashMap<String, CatalogListener> mCatalogListeners = new HashMap<>();
    private boolean mPendingOrder;
    private boolean mUpdated;

    public static ChapPackDownloader getInstance() {
        return sInstance;
    }

    public boolean hasPendingOrder() {
        return mPendingOrder;
    }

    public void clearPendingOrder() {
        mPendingOrder = false;
    }

    /** Whether the book's chapters were updated (bought) since the flag was cleared. */
    public boolean isUpdated() {
        return mUpdated;
    }

    public void setUpdated(boolean updated) {
        mUpdated = updated;
    }

    public synchronized void register(String bookId, ChapPackFee.Callback callback) {
        mFeeCallbacks.put(bookId, callback);
    }

    public synchronized void setCatalogListener(String bookId, CatalogListener listener) {
        if (listener == null) {
            mCatalogListeners.remove(bookId);
        } else {
            mCatalogListeners.put(bookId, listener);
        }
    }

    /** Asks for a pack's price (type 1: from the fee page at url); the fee callback gets it. */
    public void request(int type, String url, ChapPackFeeInfo info, ChapPackDownloadCallback downloadCallback, ChapPackFee.Callback feeCallback) {
        ChapPackTask task = new ChapPackTask(ChapPackKeys.getFeeTaskKey(String.valueOf(info.bookId)));
        ChapPackTaskManager.getInstance().addTask(task, downloadCallback);
        if (feeCallback != null) {
            feeCallback.onFee(info);
        }
    }

    /** Fetches a bought chapter: its key first (ChapterTokenProvider), then the callback. */
    public void download(int bookId, int chapterId, ChapPackDownloadCallback callback, boolean inLast) {
        ChapPackTaskManager.getInstance().addTask(new ChapterTokenProvider(bookId, chapterId, inLast), callback);
        ChapPackTaskManager.getInstance().start(null);
    }
}
