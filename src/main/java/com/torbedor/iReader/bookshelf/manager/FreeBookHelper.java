package com.torbedor.iReader.bookshelf.manager;

/** The books of the store's free-reading activity: the books that LimitFreeManager holds as free for a limited time. */
public class FreeBookHelper {
    private static final FreeBookHelper sInstance = new FreeBookHelper();

    public static FreeBookHelper getInstance() {
        return sInstance;
    }

    public boolean isFreeActivityBook(String bookId) {
        // Ids are compared as strings. ShelfItemManager passes String.valueOf(bookId), so callers
        // must write ids the same way, e.g. "42".
        return LimitFreeManager.getInstance().isLimitFree(bookId);
    }
}
