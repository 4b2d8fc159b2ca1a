/*
 * Copies one BookItem's fields into plain public fields for one shelf cell. The constructor fills
 * every field except isPlaying and isLimitFree, which stay false until other code sets them.
 */
package com.torbedor.iReader.bookshelf.item;

import com.torbedor.iReader.read.Book.BookItem;

/** A book as one cell of the shelf shows it. */
public class BookItemHolder {
    public long id;
    public int bookId;
    public String bookName;
    public String bookPath;
    public String bookClass;
    public String coverPath;
    public int fileType;
    public float readPercent;
    public boolean hasRead;
    public int newChapCount;
    public boolean isPlaying;
    public boolean isLimitFree;

    public BookItemHolder(BookItem item) {
        id = item.mID;
        bookId = item.mBookID;
        bookName = item.mName;
        bookPath = item.mFile;
        bookClass = item.mClass;
        coverPath = item.mCoverPath;
        fileType = item.mType;
        readPercent = item.mReadPercent;
        // A book counts as read only when its read position string is present and non-empty. Null
        // and "" both give false, and BookImageView then shows the unread text instead of a
        // percent.
        hasRead = item.mReadPosition != null && item.mReadPosition.length() > 0;
        newChapCount = item.mNewChapCount;
    }
}
