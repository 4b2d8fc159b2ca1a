package com.torbedor.iReader.core.fee;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.read.Book.BookItem;

/** A book's ordering state: whether it orders chapters on its own, whether an order is under way. */
public class FeeHelper {
    private static final FeeHelper sInstance = new FeeHelper();

    public static FeeHelper getInstance() {
        return sInstance;
    }

    public boolean isAutoOrder(int bookId) {
        BookItem item = DBAdapter.getInstance().queryBookIDWithoutPath(bookId, null);
        return item != null && item.mAutoOrder == 1;
    }

    /** An order is under way while a purchase waits for the order page (FeeManager). */
    public boolean isInProgress(int bookId) {
        return FeeManager.getInstance().hasPendingFee();
    }
}
