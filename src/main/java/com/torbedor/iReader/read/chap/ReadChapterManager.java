/*
 * The single shared instance sends one request at a time. refresh() gathers the shelf books with a
 * positive id and sends all their ids in one request. On the reply, apply() writes each book's
 * count to the database, and finish() clears the refreshing flag and posts the total to the shelf
 * handler. mChannel marks a request in flight, and mRefreshing is set only by callers and cleared
 * in finish().
 */
package com.torbedor.iReader.read.chap;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.net.HttpChannel;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The new-chapter check of the shelf's online books: asks the server for each book's chapter count,
 * stores how many chapters each has beyond the ones the shelf knows (BookItem.mNewChapCount) and tells
 * the shelf (message 116, obj the number of books with new chapters).
 */
public class ReadChapterManager {
    public static final int MSG_UPDATE_COUNT = 116;
    private static ReadChapterManager sInstance;
    private boolean mRefreshing;
    private HttpChannel mChannel;

    public static synchronized ReadChapterManager getInstance() {
        // Created lazily, and guarded by the synchronized getter.
        if (sInstance == null) {
            sInstance = new ReadChapterManager();
        }
        return sInstance;
    }

    public void setRefreshing(boolean refreshing) {
        mRefreshing = refreshing;
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    public void refresh() {
        // A request is still in flight, so this call is dropped and the pending reply does the
        // reporting.
        if (mChannel != null) {
            return;
        }
        final ArrayList<BookItem> books = new ArrayList<>();
        StringBuilder ids = new StringBuilder();
        for (BookItem item : DBAdapter.getInstance().queryALLBook()) {
            // Only books with a positive id are asked about. For example, ids 12 and 40 give
            // "bids=12,40".
            if (item.mBookID > 0) {
                books.add(item);
                ids.append(ids.length() > 0 ? "," : "").append(item.mBookID);
            }
        }
        if (books.isEmpty()) {
            // With nothing to ask, the shelf still hears 0, so its refreshing state ends.
            finish(0);
            return;
        }
        final HttpChannel channel = new HttpChannel();
        mChannel = channel;
        channel.setOnHttpEventListener((handle, eventType, data) -> {
            // Other event types are ignored; only a final string or an error ends the request.
            if (eventType != HttpChannel.EVENT_STRING && eventType != HttpChannel.EVENT_ERROR
                    && eventType != HttpChannel.EVENT_ERR_STATUS) {
                return;
            }
            // Cleared before finish() so a later refresh can start. An error reports 0 books.
            mChannel = null;
            finish(eventType == HttpChannel.EVENT_STRING ? apply(books, (String) data) : 0);
        });
        channel.getUrlString(URL.appendURLParam(URL.URL_CHAPTER_UPDATE + "bids=" + ids));
    }

    /** Stores each book's new chapters from the reply {"code":0,"body":{"<bookId>":chapterCount}}; the books that have some. */
    static int apply(ArrayList<BookItem> books, String data) {
        int count = 0;
        try {
            JSONObject json = new JSONObject(data);
            // A missing or nonzero code, or a missing body, counts as nothing new.
            JSONObject body = json.optInt("code", -1) == 0 ? json.optJSONObject("body") : null;
            if (body == null) {
                return 0;
            }
            for (BookItem item : books) {
                String key = String.valueOf(item.mBookID);
                if (TextUtils.isEmpty(key) || !body.has(key)) {
                    continue;
                }
                // For example, a server count of 120 against 115 on the shelf gives 5. A server
                // count below the shelf's gives 0, never a negative number.
                int newChapters = Math.max(0, body.getInt(key) - item.mChapterCount);
                // The database is written only when the stored count actually changes.
                if (newChapters != item.mNewChapCount) {
                    item.mNewChapCount = newChapters;
                    DBAdapter.getInstance().updateBook(item);
                }
                if (newChapters > 0) {
                    count++;
                }
            }
        } catch (Exception e) {
            // A malformed reply returns the count of books handled before the failure, and their
            // updates stay stored.
            return count;
        }
        return count;
    }

    private void finish(int count) {
        mRefreshing = false;
        Handler handler = APP.mBookShelfHandler;
        if (handler != null) {
            // obj carries the boxed count. With no shelf handler registered, the result is
            // dropped.
            Message.obtain(handler, MSG_UPDATE_COUNT, count).sendToTarget();
        }
    }
}
