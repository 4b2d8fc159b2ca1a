package com.torbedor.iReader.cloud3.vo;

import com.torbedor.iReader.app.PATH;

/** One entry of the cloud shelf (a book, a bought album or a reservation), as the server lists it. */
public class CloudAlbumItem {
    public int mBookId;
    public String mBookName;
    public String mAuthor;
    public int mResType;
    /** 1 when the user has bought it. */
    public int mIsAsset;
    /** The time it came to the user's cloud shelf (server seconds). */
    public long mTime;
    public boolean mIsInBookShelf;
    /**
     * The edit mode selection is kept on the item, so it survives row recycling and redraws.
     */
    public boolean mSelect;

    public String getBookName() {
        return mBookName;
    }

    public String getBookId() {
        // For example, 1024 gives "1024".
        return String.valueOf(mBookId);
    }

    /** Where the book's file is kept on the device once downloaded. */
    public String getFilePath() {
        // The path comes from the name alone, for example the book directory plus "name.txt".
        return PATH.getBookDir() + mBookName + ".txt";
    }
}
