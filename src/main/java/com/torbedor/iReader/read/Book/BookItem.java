package com.torbedor.iReader.read.Book;

/** One book of the shelf: a row of DBAdapter's book table. */
public class BookItem {
    /** Row id in the book table. */
    public long mID;
    /** The server's book id; 0 for a local file. */
    public int mBookID;
    public String mName;
    /** The book's file path, unique on the shelf. */
    public String mFile;
    public String mAuthor;
    public String mCoverPath;
    /** File type (1 txt, 5 cartoon, 12 pdf...). */
    public int mType;
    /** Where the book came from (2 = a recommendation). */
    public int mBookSrc;
    /** The folder that holds it; a folder-type shelf class (see DBAdapter.isFolderTypeBookShelf) when none. */
    public String mClass;
    public long mShelfOrder;
    public int mDownTotalSize;
    public int mDownSize;
    public int mDownStatus;
    public String mDownUrl;
    /** Reading position and percent (0..1) as the reader records them. */
    public String mReadPosition;
    public float mReadPercent;
    /**
     * Milliseconds since the epoch, set when BookModel.setReadProgress records the engine's
     * position.
     */
    public long mReadTime;
    /** Chapters the shelf knows, and how many newer ones the server has. */
    public int mChapterCount;
    public int mNewChapCount;
    public int mResourceType;
    public int mResourceId;
    public int mBookOverStatus;
    public int mAutoOrder;
    /**
     * Cleared by BookModel.addToShelf each time it saves the row, so an added book shows on the
     * shelf.
     */
    public boolean mShelfHide;

    /**
     * Only resource type 1 counts; 0 and every other value read as not a magazine.
     */
    public boolean isMagazine() {
        return mResourceType == 1;
    }
}
