// Stand-in for the native engine's book properties (JNI.runtime.Book_Property): what the engine reads
// from a book file without laying it out.
package com.torbedor.iReader.JNI.runtime;

public class Book_Property {
    public String mBookName = "";
    public String mAuthor = "";
    public String mFilePath = "";
    /** The book's id on the server; 0 for a local file. */
    public int mBookId;
    public int mChapterCount;
    /** An .epub that is a book's trial edition (its package's meta "trial" is true). */
    public boolean mIsTrial;

    public int getBookId() {
        return mBookId;
    }

    public String getBookName() {
        return mBookName;
    }

    public String getBookAuthor() {
        return mAuthor;
    }

    /** Whether the file is only the trial edition, so the full book is still to be downloaded. */
    public boolean isZYEpubTrail() {
        return mIsTrial;
    }
}
