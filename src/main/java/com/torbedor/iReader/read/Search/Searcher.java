package com.torbedor.iReader.read.Search;

import android.os.Handler;
import android.os.Looper;

import com.torbedor.iReader.JNI.runtime.LayoutCore;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-text search of the open book through the engine, a chapter range at a time off the main
 * thread: the places found so far, and moving to the next or previous of them from the chosen one.
 */
public class Searcher {
    /**
     * Each round takes up to BATCH new places.
     */
    private static final int BATCH = 50;

    public interface OnSearchListener {
        void onSearchStart();

        /** end: the book's end was reached; findItem: this round found anything. */
        void onSearchComplete(boolean end, boolean findItem);

        void onSearchChange();
    }

    private final LayoutCore mCore;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<SearchItem> mItems = new ArrayList<>();
    private OnSearchListener mListener;
    private String mKeyword;
    private int mNextChapter;
    private int mSeenInChapter;
    private int mSelected = -1;
    /**
     * Bumped by reset and exit, so a round still running for an older search is dropped when its
     * result arrives.
     */
    private volatile int mGeneration;

    public Searcher(LayoutCore core) {
        mCore = core;
    }

    public void setListener(OnSearchListener listener) {
        mListener = listener;
    }

    /** Starts a search for the keyword from the book's start. */
    public void search(String keyword) {
        reset();
        mKeyword = keyword;
        if (mListener != null) {
            mListener.onSearchChange();
        }
        searchMore();
    }

    /** Searches the next range of chapters for the same keyword. */
    public void searchMore() {
        // Does nothing with no keyword, as after reset.
        if (mKeyword == null || mKeyword.length() == 0) {
            return;
        }
        final int generation = mGeneration;
        final String keyword = mKeyword;
        final int from = mNextChapter;
        final int seen = mSeenInChapter;
        if (mListener != null) {
            mListener.onSearchStart();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The engine restarts at chapter from, so it is asked for seen more places, those
                // taken from that chapter last round. With seen = 3 it asks for 53 and items 3..52
                // are kept.
                final List<LayoutCore.SearchHit> hits = mCore.search(keyword, from, BATCH + seen);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (generation != mGeneration) {
                            return;
                        }
                        int last = from;
                        int inLast = seen;
                        for (int i = seen; i < hits.size(); i++) {
                            LayoutCore.SearchHit hit = hits.get(i);
                            SearchItem item = new SearchItem();
                            item.mChapIndex = hit.chapIndex;
                            item.mChapName = hit.chapName;
                            item.mSummary = hit.summary;
                            item.mSearchPositionS = hit.positionS;
                            item.mSearchPositionE = hit.positionE;
                            mItems.add(item);
                            // This counts the places in the last chapter met; a new chapter
                            // restarts it at 1.
                            inLast = hit.chapIndex == last ? inLast + 1 : 1;
                            last = hit.chapIndex;
                        }
                        // The engine stops at the limit: the next round goes on in the last chapter,
                        // past the places already taken from it.
                        boolean end = hits.size() < BATCH + seen;
                        mNextChapter = last;
                        mSeenInChapter = inLast;
                        if (mListener != null) {
                            // findItem is true only when this round added places beyond those
                            // skipped.
                            mListener.onSearchComplete(end, hits.size() > seen);
                        }
                    }
                });
            }
        }).start();
    }

    public List<SearchItem> getItems() {
        return mItems;
    }

    public String getKeyword() {
        return mKeyword;
    }

    public String[] getSearchKeywords() {
        return mKeyword == null ? new String[0] : new String[]{mKeyword};
    }

    public void setSelectPosition(int position) {
        mSelected = position;
    }

    public void gotoNextPage() {
        gotoItem(mSelected + 1);
    }

    public void gotoPrevPage() {
        gotoItem(mSelected - 1);
    }

    private void gotoItem(int index) {
        // An index out of range is ignored and the selection stays; from -1 the next place is the
        // first.
        if (index >= 0 && index < mItems.size()) {
            mSelected = index;
            mCore.onGotoPosition(mItems.get(index).mSearchPositionS);
        }
    }

    /** Leaves the search: a search under way is dropped, the places found stay. */
    public void exit() {
        // The keyword and position stay, so searchMore can go on from where it stopped.
        mGeneration++;
    }

    /** Forgets the search (the text or its layout changed). */
    public void reset() {
        mGeneration++;
        mItems.clear();
        mKeyword = null;
        mNextChapter = 0;
        mSeenInChapter = 0;
        mSelected = -1;
    }
}
