package com.torbedor.iReader.read.Book;

/** An .epub book: its spine's documents are the chapters, its table of contents their titles. */
public class EpubBook extends BookModel implements HighlightableBook {

    public EpubBook(BookItem item) {
        super(item);
    }

    @Override
    public boolean isFineBook() {
        return true;
    }
}
