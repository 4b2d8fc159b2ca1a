package com.torbedor.iReader.bookshelf.ui;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

/**
 * Holds the shelf's grid with its head over it. In guide mode the head is pulled down (a negative
 * scroll) to show what is above it, then settles back (the shelf's message 70100).
 */
public class ViewShelfHeadParent extends FrameLayout {

    public interface HeadChangedListener {
        void onHeadChanged(int scrollY);
    }

    private HeadChangedListener mListener;
    private Activity mActivity;
    private ViewHeadLayout mHeadLayout;
    private ViewGridBookShelf mGrid;
    private boolean mGuideMode;

    public ViewShelfHeadParent(Context context) {
        super(context);
    }

    public void setHeadChangedListener(HeadChangedListener listener) {
        mListener = listener;
    }

    public void attachActivity(Activity activity) {
        mActivity = activity;
    }

    public void setViewHeadLayout(ViewHeadLayout headLayout) {
        mHeadLayout = headLayout;
    }

    public void setmGridBookShelf(ViewGridBookShelf grid) {
        mGrid = grid;
    }

    public void setGuideMode(boolean guideMode) {
        mGuideMode = guideMode;
    }

    public boolean isGuideMode() {
        return mGuideMode;
    }

    /** Pulls the head down by its own height, to show the guide. */
    public void expandGuide() {
        // Does nothing until the head is set and has layout params.
        if (mHeadLayout != null && mHeadLayout.getLayoutParams() != null) {
            // Needs a fixed pixel height: 300 scrolls to -300, showing the head in full;
            // MATCH_PARENT or WRAP_CONTENT are negative constants and give a small positive
            // scroll.
            scrollTo(0, -mHeadLayout.getLayoutParams().height);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mListener != null) {
            // t is the new scrollY, negative while the head is pulled down.
            mListener.onHeadChanged(t);
        }
    }
}
