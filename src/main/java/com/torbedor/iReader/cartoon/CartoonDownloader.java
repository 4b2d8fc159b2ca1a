package com.torbedor.iReader.cartoon;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.core.ebk3.BookDownloader;
import com.torbedor.iReader.read.Book.BookItem;

/** Comics: a comic asked for is put on the shelf; its chapters come when it is opened. */
public class CartoonDownloader {

    /** The shelf's file type of a comic. */
    public static final int TYPE_CARTOON = 5;

    /**
     * Adds a shelf record only when the id is not there yet, so repeat calls add no duplicate. A
     * non-numeric bookId makes parseInt throw.
     */
    public static void download(String bookId, int startChapter, int endChapter, String bookName, int from, boolean auto,
                                Object listener) {
        int id = Integer.parseInt(bookId);
        if (DBAdapter.getInstance().queryBookIDWithoutPath(id, null) != null) {
            return;
        }
        BookItem item = new BookItem();
        item.mBookID = id;
        item.mName = bookName;
        item.mFile = PATH.getBookDir() + bookId + ".cartoon";
        // This is the same value as CartoonUtil.BOOK_TYPE_CARTOON.
        item.mType = TYPE_CARTOON;
        item.mBookSrc = BookDownloader.BOOK_SRC_RECOMMEND;
        DBAdapter.getInstance().insertBook(item);
    }
}
