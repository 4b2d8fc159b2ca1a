package com.torbedor.iReader.core.fee;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.read.Book.BookItem;

/** A book's ordering state: whether it orders chapters on its own, whether an order is under way. */
public class FeeHelper {
    public static boolean isAutoOrder(int bookId) {
        BookItem item = DBAdapter.getInstance().queryBookIDWithoutPath(bookId, null);
        // Only mAutoOrder == 1 counts. A book that is not on the shelf never orders on its own.
        return item != null && item.mAutoOrder == 1;
    }

    /** An order is under way while a purchase waits for the order page (FeeManager). */
    public static boolean isInProgress(int bookId) {
        // This does not depend on the book: bookId is ignored, and any pending purchase counts.
        return FeeManager.getInstance().hasPendingFee();
    }
}
