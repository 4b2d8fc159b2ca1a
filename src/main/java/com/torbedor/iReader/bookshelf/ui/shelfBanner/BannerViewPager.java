package com.torbedor.iReader.bookshelf.ui.shelfBanner;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/** The banner's horizontal pager: a RecyclerView whose pages BannerPageHelper snaps. */
public class BannerViewPager extends RecyclerView {
    /**
     * Adds nothing to RecyclerView. The two-argument constructor is the one that inflation from
     * layout XML uses.
     */
    public BannerViewPager(Context context) {
        super(context);
    }

    public BannerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
