/*
 * Shows a fixed list of views given by the caller. Each view is added to the pager's container
 * when its page is shown and removed when the pager lets it go. Each view also serves as its own
 * key object, and page titles come from a fixed table of three string resources.
 */
package com.torbedor.iReader.cloud3.ui;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.app.APP;
import com.vellelor.iReader.shiguang.R;

import java.util.List;

/** The cloud shelf's three pages (books, bought albums, reservations) with their titles. */
public class CloudAdapterViewPager extends PagerAdapter {
    /**
     * Indexed by page position, so the view list may hold at most three views; getPageTitle on a
     * fourth page would go past the table's end.
     */
    private static final int[] TITLES = {R.string.cloud_tab_books, R.string.cloud_tab_albums, R.string.cloud_tab_reserves};
    private final List<View> mViews;

    public CloudAdapterViewPager(List<View> views) {
        mViews = views;
    }

    @Override
    public int getCount() {
        return mViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The view itself is returned as the page's key, which is what the identity check in
        // isViewFromObject relies on.
        container.addView(mViews.get(position));
        return mViews.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return APP.getString(TITLES[position]);
    }
}
