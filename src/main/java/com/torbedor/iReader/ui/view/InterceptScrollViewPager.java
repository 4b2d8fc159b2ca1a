package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The store's channel pager: it sits offset below the search bar (setOffset moves it up as the
 * page scrolls); canSpread says whether the header may open again.
 */
public class InterceptScrollViewPager extends ViewPager {

    /**
     * Starts true, so the header may open until told otherwise.
     */
    private boolean mCanSpread = true;

    public InterceptScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Translation moves drawing and touch handling together without a new layout pass.
     */
    public void setOffset(int offset) {
        setTranslationY(offset);
    }

    public boolean isCanSpread() {
        return mCanSpread;
    }

    public void setIsCanSpread(boolean canSpread) {
        mCanSpread = canSpread;
    }
}
