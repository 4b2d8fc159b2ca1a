package com.torbedor.iReader.read.Book;

/** A bookmark: a reading position in a book, with the text where it was set. */
public class BookMark {
    public long mID;
    public long mBookID;
    /** The position (JNI.core.createPosition). */
    public String mPositon;
    public String mSummary;
    public long mDate;
}
