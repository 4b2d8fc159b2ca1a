package com.torbedor.iReader.bookshelf.ui.shelfBanner;

import android.support.v7.widget.RecyclerView;

/**
 * Relays the pager RecyclerView's scroll callbacks, plus a page selection by its data index.
 */
public interface BannerPageChangeListener {
    void onScrollStateChanged(RecyclerView recyclerView, int newState);

    void onScrolled(RecyclerView recyclerView, int dx, int dy);

    /** position is the page's index in the banner's data. */
    void onPageSelected(int position);
}
