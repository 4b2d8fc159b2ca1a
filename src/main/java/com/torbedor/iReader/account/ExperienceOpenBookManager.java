package com.torbedor.iReader.account;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.read.Book.BookItem;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The reading records that the experience sync uploads: a book read and for how long, per user, from
 * the reader's opening of a book to its closing. The server's next order id tags the next upload; a new
 * round (setUserName after an upload) drops the records that it took.
 */
public class ExperienceOpenBookManager {

    /**
     * All users' records share one JSON array under one key; every write rewrites the whole array.
     */
    private static final String KEY_RECORDS = "Exp_Records";
    private static final String KEY_ORDER = "Exp_Syn_Date_OrderId";

    private static final ExperienceOpenBookManager sInstance = new ExperienceOpenBookManager();

    private String mUserName = "";
    private BookItem mOpenBook;
    private long mOpenedAt;

    public static ExperienceOpenBookManager getInstance() {
        return sInstance;
    }

    /** A book read by the user for some seconds. */
    public synchronized void addRecord(String userName, String bookId, String bookName, long seconds) {
        try {
            JSONArray records = records();
            records.put(new JSONObject().put("user", userName).put("bookId", bookId).put("name", bookName)
                    .put("seconds", seconds).put("time", System.currentTimeMillis()));
            SPHelperTemp.getInstance().setString(KEY_RECORDS, records.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The user's records not uploaded yet. */
    public synchronized JSONArray getRecords(String userName) {
        JSONArray mine = new JSONArray();
        JSONArray all = records();
        for (int i = 0; i < all.length(); i++) {
            JSONObject r = all.optJSONObject(i);
            if (r != null && TextUtils.equals(userName, r.optString("user"))) {
                mine.put(r);
            }
        }
        return mine;
    }

    public synchronized void setNextOrderId(String orderId) {
        SPHelperTemp.getInstance().setString(KEY_ORDER, orderId);
    }

    public synchronized String getNextOrderId() {
        // Empty until the server has given an order id.
        return SPHelperTemp.getInstance().getString(KEY_ORDER, "");
    }

    /** The server took the user's records: a new round starts for the user. */
    public synchronized void setUserName(String userName) {
        mUserName = userName;
        // Other users' records are kept. Every record of this user goes, whether or not it was in
        // the upload.
        JSONArray left = new JSONArray();
        JSONArray all = records();
        for (int i = 0; i < all.length(); i++) {
            JSONObject r = all.optJSONObject(i);
            if (r != null && !TextUtils.equals(userName, r.optString("user"))) {
                left.put(r);
            }
        }
        SPHelperTemp.getInstance().setString(KEY_RECORDS, left.toString());
    }

    /** Whether the signed-in user's reading counts as experience. */
    public boolean isExperiencing() {
        return Account.getInstance().hasCredentials();
    }

    public synchronized boolean isOpened() {
        return mOpenBook != null;
    }

    public synchronized void openBook(BookItem item) {
        mOpenBook = item;
        // Opening again without a close restarts the clock, and the earlier book's time is not
        // recorded.
        mOpenedAt = System.currentTimeMillis();
    }

    /** Gives the book up and records the time it was open for the user; returns the minutes. */
    public synchronized long closeBook(String userName, BookItem item, boolean chapPackShown) {
        // Seconds are truncated: 150 s open records 150 and returns 2 minutes. Under a second
        // records nothing.
        long seconds = mOpenBook == null ? 0 : (System.currentTimeMillis() - mOpenedAt) / 1000;
        if (mOpenBook != null && seconds > 0) {
            // The record is of the book given to openBook, not of item.
            addRecord(userName, String.valueOf(mOpenBook.mBookID), mOpenBook.mName, seconds);
        }
        // A second close without an open records nothing and returns 0.
        mOpenBook = null;
        return seconds / 60;
    }

    private JSONArray records() {
        try {
            // A corrupt stored value reads as empty, and the next write replaces it.
            return new JSONArray(SPHelperTemp.getInstance().getString(KEY_RECORDS, "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }
}
