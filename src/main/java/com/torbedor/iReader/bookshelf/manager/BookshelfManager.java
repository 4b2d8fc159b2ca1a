package com.torbedor.iReader.bookshelf.manager;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.core.ebk3.BookDownloader;
import com.torbedor.iReader.read.Book.BookItem;

import java.util.ArrayList;
import java.util.List;

/** What the shelf knows of its books as a whole. */
public class BookshelfManager {

    private static BookshelfManager sInstance;

    public static synchronized BookshelfManager getInstance() {
        if (sInstance == null) {
            sInstance = new BookshelfManager();
        }
        return sInstance;
    }

    /** The server ids of the books that the app itself put on the shelf (bundled or recommended). */
    public List<Integer> getInsertBookIds() {
        List<Integer> ids = new ArrayList<>();
        // Queries every book on each call.
        for (BookItem item : DBAdapter.getInstance().queryALLBook()) {
            // Only books from the recommend source with a positive server id are listed. Books
            // with an id of 0 or less are left out.
            if (item.mBookSrc == BookDownloader.BOOK_SRC_RECOMMEND && item.mBookID > 0) {
                ids.add(item.mBookID);
            }
        }
        return ids;
    }
}
