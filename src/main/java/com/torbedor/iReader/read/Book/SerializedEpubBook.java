package com.torbedor.iReader.read.Book;

import java.util.HashMap;
import java.util.HashSet;

/**
 * An online book in chapters (a serialized epub): its chapters are fetched one by one from the
 * book server (which the server stand-in doesn't serve yet), liked, and shown with the book's
 * extras (the gift switch, chapter ads).
 */
public class SerializedEpubBook extends EpubBook implements SerialBook {
    private final HashSet<Integer> mLikedChapters = new HashSet<>();
    private final HashMap<Integer, Integer> mPageViews = new HashMap<>();
    private boolean mGiftSwitchOn;
    private boolean mChaptersOpen;

    public SerializedEpubBook(BookItem item) {
        super(item);
    }

    @Override
    public boolean isSerial() {
        return true;
    }

    @Override
    public boolean isCompleted() {
        return mBookItem.mBookOverStatus == 1;
    }

    /** The book's chapters as the catalogue gives them, opened for reading. */
    public void initChapterInfo() {
        mChaptersOpen = true;
    }

    /** The book's extras; the gift switch is on for books of the server. */
    public void initExtraInfo() {
        mGiftSwitchOn = mBookItem.mBookID > 0;
    }

    public boolean isGiftSwitchOn() {
        return mGiftSwitchOn;
    }

    /** A like of a chapter (1-based), once. */
    public boolean addChapterLike(int chapterIndex) {
        return mLikedChapters.add(chapterIndex);
    }

    /** Counts the pages read in each chapter. */
    public void onPageChanged() {
        int chapter = getChapterIndex();
        Integer n = mPageViews.get(chapter);
        mPageViews.put(chapter, n == null ? 1 : n + 1);
    }

    /** A chapter ad tapped (its source), reported with the book. */
    public void onAdClicked(String source) {
        java.util.HashMap<String, String> map = new java.util.HashMap<>();
        map.put("bid", String.valueOf(mBookItem.mBookID));
        map.put("src", source);
        com.torbedor.iReader.Platform.Collection.behavior.BEvent.event("chapter_ad", map);
    }

    public void clearCache() {
        mPageViews.clear();
    }

    public void closeChapters() {
        mChaptersOpen = false;
    }
}
