/*
 * Hands a fixed list of prebuilt page views to a ViewPager. The pager adds a page's view to its
 * container when it creates the page and removes it when it discards the page, and the view itself
 * serves as the page's key.
 */
package com.vellelor.iReader.ui.activity.SelectBook;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/** The pages of a guide, one view each. */
public class SelBookPagerAdapter extends PagerAdapter {

    private final ArrayList<View> mViews;

    public SelBookPagerAdapter(ArrayList<View> views) {
        mViews = views;
    }

    @Override
    public int getCount() {
        return mViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The object returned by instantiateItem is the view itself, so a page matches its view
        // only by identity.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = mViews.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
