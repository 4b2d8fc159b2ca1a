package com.torbedor.iReader.bookshelf.manager;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.read.Book.BookItem;

import java.util.ArrayList;

/** When the shelf's books were last opened, which the time sort follows. */
public class ShelfDataManager {
    private static ShelfDataManager sInstance;

    public static synchronized ShelfDataManager getInstance() {
        if (sInstance == null) {
            sInstance = new ShelfDataManager();
        }
        return sInstance;
    }

    public void init() {
        DBAdapter.getInstance().open();
    }

    public void refresh() {
        BookShelfManager.getInstance().reload();
    }

    /** Records now as the last time the book with this server id was opened. */
    public void markOpened(int bookId) {
        // One server id can match several rows, and each is marked. An id of 0 marks every book
        // whose server id is 0.
        ArrayList<BookItem> list = DBAdapter.getInstance().queryALLBook();
        for (BookItem item : list) {
            if (item.mBookID == bookId) {
                markOpened(item);
            }
        }
    }

    public void markOpened(BookItem item) {
        // Wall-clock time, so a changed device clock reorders the time sort.
        item.mReadTime = System.currentTimeMillis();
        // The shelf is not reloaded here; call refresh to see the new order.
        DBAdapter.getInstance().updateBook(item);
    }
}
