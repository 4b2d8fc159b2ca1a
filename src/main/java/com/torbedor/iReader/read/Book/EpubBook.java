package com.torbedor.iReader.read.Book;

import com.torbedor.iReader.JNI.runtime.BookHighLight;

/** An .epub book: its spine's documents are the chapters, its table of contents their titles. */
public class EpubBook extends BookModel implements HighlightableBook {

    public EpubBook(BookItem item) {
        super(item);
    }

    @Override
    public BookHighLight createHighlight(String remark, int color, boolean save) {
        long id = addHighlight(remark, color);
        for (BookHighLight h : mHighlights) {
            if (h.id == id) {
                return h;
            }
        }
        return null;
    }

    @Override
    public boolean isFineBook() {
        return true;
    }
}
