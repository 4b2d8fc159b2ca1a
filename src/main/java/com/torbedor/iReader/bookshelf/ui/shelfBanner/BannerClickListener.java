package com.torbedor.iReader.bookshelf.ui.shelfBanner;

import android.view.View;

/**
 * Called on a page's click, with that page's item view.
 */
public interface BannerClickListener {
    /** position is the item's index in the banner's data. */
    void onBannerClick(View v, int position);
}
