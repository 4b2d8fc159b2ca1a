package com.torbedor.iReader.read.Book;

/** A plain-text book (.txt), split into chapters by the engine at its heading lines. */
public class TxtBook extends BookModel {

    public TxtBook(BookItem item) {
        super(item);
    }

    /** Whether the last chapter is out (a local file is complete). */
    public boolean isBookOver() {
        // A local file (book id 0) counts as complete whatever its status.
        return mBookItem.mBookOverStatus == 1 || mBookItem.mBookID == 0;
    }

    /** Whether a chapter (0-based) must be fetched before it can be read; a local file holds all of them. */
    public boolean needDownload(int chapterIndex) {
        // With no engine, no chapter is reported missing.
        return mCore != null && mCore.isMissingChap(chapterIndex);
    }
}
