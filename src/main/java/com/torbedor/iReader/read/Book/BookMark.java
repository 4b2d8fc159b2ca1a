package com.torbedor.iReader.read.Book;

/** A bookmark: a position in a book (in the engine's position form) with the page's first words. */
public class BookMark {
    /** Row id in DBAdapter's bookmark table. */
    public long mID;
    /** The book's row id (BookItem.mID). */
    public long mBookID;
    public String mPositon;
    /**
     * At most the first 40 characters of the page's trimmed text.
     */
    public String mSummary;
    public float mPercent;
    public long mDate;
}
