package com.torbedor.iReader.read.Book;

import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.parser.SerialEpubChapterItem;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * An online book in chapters (a serialized epub, type 24): its file (.zyepub) keeps the server's
 * catalogue; its chapters (c-N.zycp) are fetched one by one from the book server, each opened with
 * its key, liked, and shown with the book's extras (the gift switch, chapter ads). The reader takes
 * it for an online book in chapters (TxtBook).
 */
public class SerializedEpubBook extends TxtBook implements SerialBook, HighlightableBook {
    /**
     * Chapter numbers liked in this session. It is a set, so a second like of the same chapter is
     * refused.
     */
    private final HashSet<Integer> mLikedChapters = new HashSet<>();
    /**
     * Pages turned per 0-based chapter index, counted by onPageChanged.
     */
    private final HashMap<Integer, Integer> mPageViews = new HashMap<>();
    private boolean mGiftSwitchOn;
    private boolean mChaptersOpen;

    public SerializedEpubBook(BookItem item) {
        super(item);
    }

    private JSONObject mCatalog;

    /** The catalogue that the book's file keeps: the body of the server's answer. */
    private JSONObject catalog() {
        // Read from the file once and cached. A read or parse failure, or a missing "body", leaves
        // an empty catalogue, which has no chapters and counts as free.
        if (mCatalog == null) {
            try {
                mCatalog = new JSONObject(FILE.read(mBookItem.mFile)).getJSONObject("body");
            } catch (Exception e) {
                mCatalog = new JSONObject();
            }
        }
        return mCatalog;
    }

    /** The chapters of the catalogue, each with its file in the book's folder. */
    @Override
    public ArrayList<ChapterItem> getChapterList(boolean refresh) {
        if (refresh) {
            // Drops the cache so that the file is read again.
            mCatalog = null;
        }
        ArrayList<ChapterItem> list = new ArrayList<>();
        JSONArray chapters = catalog().optJSONArray("chapters");
        for (int i = 0; chapters != null && i < chapters.length(); i++) {
            JSONObject c = chapters.optJSONObject(i);
            SerialEpubChapterItem item = new SerialEpubChapterItem(i, c.optString("name"), 0, c.optInt("words"), 0, false);
            // The chapter file is named by the entry's "id", or by its 1-based place when it has
            // none: entry 0 without an id maps to chapter 1.
            item.mChapFiles = PATH.getSerializedEpubChapPathName(mBookItem.mBookID, c.optInt("id", i + 1));
            list.add(item);
        }
        return list;
    }

    /** Free when no chapter is sold. */
    @Override
    public boolean isFree() {
        JSONArray chapters = catalog().optJSONArray("chapters");
        // Free when the "free" count covers all chapters: 10 free of 12 is not free. A missing
        // "free" reads as 0, so any chapter at all makes the book not free.
        return chapters == null || catalog().optInt("free") >= chapters.length();
    }

    /** The chapter's file isn't in the book's folder yet. */
    @Override
    public boolean needDownload(int chapterIndex) {
        // Looks the file up by index + 1 (index 0 is chapter 1), not by the catalogue's id.
        return !FILE.isExist(PATH.getSerializedEpubChapPathName(mBookItem.mBookID, chapterIndex + 1));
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
        // Off for a local file (book id 0).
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
        // The first page read in a chapter counts as 1.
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
        // Only the page counts are cleared; the likes stay.
        mPageViews.clear();
    }

    public void closeChapters() {
        mChaptersOpen = false;
    }
}
