package com.torbedor.iReader.idea;

import com.torbedor.iReader.read.Book.BookItem;

/** The ideas (notes) of the open book; the reader makes one per book it opens. */
public class IdeaManager {
    private final BookItem mBookItem;

    public IdeaManager(BookItem bookItem) {
        mBookItem = bookItem;
    }

    public BookItem getBookItem() {
        return mBookItem;
    }
}
