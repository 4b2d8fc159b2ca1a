/*
 * Shows one text tab per page of a ViewPager in a horizontally scrolling row, and keeps the tab
 * for the pager's current page highlighted. setViewPager hooks a listener on the pager that
 * selects the tab on each page change and passes all three pager callbacks on to the delegate.
 * notifyDataSetChanged rebuilds the tabs from the adapter's titles and must run again whenever the
 * pages change. A tab tap goes to the tab click delegate when one is set. Otherwise it moves the
 * pager, which in turn selects the tab through that listener.
 */
package com.torbedor.iReader.ui.view.booklibrary;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;
import com.vellelor.iReader.shiguang.R;

/**
 * The store's channel tabs over its pager: one tab a page (the page title), the selected one
 * marked and, with auto-center, scrolled to the middle. The pager's page changes and the tab taps
 * go on to the delegates.
 */
public class SlidingCenterTabStrip extends HorizontalScrollView {

    public interface TabClickListener {
        void onTabClick(int position);
    }

    /** A tab: its position and name. */
    public static class Tab {
        public final int position;
        public final String name;

        Tab(int position, String name) {
            this.position = position;
            this.name = name;
        }
    }

    /**
     * The row of tab views; its child index equals the page position.
     */
    private final LinearLayout mTabs;
    private ViewPager mPager;
    private ViewPager.OnPageChangeListener mDelegatePageListener;
    private TabClickListener mTabClickListener;
    private boolean mAutoCenter;
    /**
     * Last selected position, kept so a theme change can restyle the same tab.
     */
    private int mSelected;

    public SlidingCenterTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        mTabs = new LinearLayout(context);
        mTabs.setGravity(Gravity.CENTER_VERTICAL);
        addView(mTabs, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setAutoCenter(boolean autoCenter) {
        mAutoCenter = autoCenter;
    }

    public void setDelegatePageListener(ViewPager.OnPageChangeListener listener) {
        mDelegatePageListener = listener;
    }

    public void setDelegateTabClickListener(TabClickListener listener) {
        mTabClickListener = listener;
    }

    public void setViewPager(ViewPager pager) {
        // The listener is added once per distinct pager, so calling again with the same pager only
        // rebuilds the tabs.
        if (mPager != pager) {
            mPager = pager;
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    if (mDelegatePageListener != null) {
                        mDelegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                    }
                }

                @Override
                public void onPageSelected(int position) {
                    // The tab is restyled before the delegate runs, so the delegate already sees
                    // the new selection through getSelectedTab.
                    select(position);
                    if (mDelegatePageListener != null) {
                        mDelegatePageListener.onPageSelected(position);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    if (mDelegatePageListener != null) {
                        mDelegatePageListener.onPageScrollStateChanged(state);
                    }
                }
            });
        }
        // Runs for both new and same pagers, so calling setViewPager again also refreshes the tabs
        // after the adapter is set.
        notifyDataSetChanged();
    }

    /** Builds the tabs again from the pager's pages. */
    public void notifyDataSetChanged() {
        // Old tabs are dropped and built again from scratch, along with their click listeners.
        mTabs.removeAllViews();
        PagerAdapter adapter = mPager == null ? null : mPager.getAdapter();
        // Without a pager or an adapter, the strip ends up empty.
        int count = adapter == null ? 0 : adapter.getCount();
        int pad = Util.dipToPixel(getContext(), 12);
        for (int i = 0; i < count; i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(pad, 0, pad, 0);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mTabClickListener != null) {
                        mTabClickListener.onTabClick(position);
                    } else {
                        mPager.setCurrentItem(position);
                    }
                }
            });
            mTabs.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
        }
        // Highlights the pager's current page, or position 0 when there is no pager.
        select(mPager == null ? 0 : mPager.getCurrentItem());
    }

    private void select(int position) {
        mSelected = position;
        for (int i = 0; i < mTabs.getChildCount(); i++) {
            TextView tab = (TextView) mTabs.getChildAt(i);
            // The selected tab gets 18 sp in the theme font colour; the rest get 15 sp in the
            // primary text colour.
            boolean selected = i == position;
            tab.setSelected(selected);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, selected ? 18 : 15);
            tab.setTextColor(ThemeManager.getInstance().getColor(selected ? R.color.theme_color_font
                    : R.color.color_common_text_primary));
        }
        // Centering is posted so it runs after layout has given the tab its left and width. A
        // position past the last tab skips it.
        if (mAutoCenter && position < mTabs.getChildCount()) {
            final View tab = mTabs.getChildAt(position);
            post(new Runnable() {
                @Override
                public void run() {
                    // Scrolls so the tab's centre meets the strip's centre: a tab at 300 with
                    // width 100 in a 400 px strip scrolls to 150. HorizontalScrollView clamps the
                    // value at the ends.
                    smoothScrollTo(tab.getLeft() + tab.getWidth() / 2 - getWidth() / 2, 0);
                }
            });
        }
    }

    /** The selected tab, or null without tabs. */
    public Tab getSelectedTab() {
        if (mSelected < 0 || mSelected >= mTabs.getChildCount()) {
            return null;
        }
        // A new Tab is built on each call from the tab view's current text.
        return new Tab(mSelected, ((TextView) mTabs.getChildAt(mSelected)).getText().toString());
    }

    /** The tab view at that position (null past the end). */
    public View getTabView(int position) {
        return mTabs.getChildAt(position);
    }

    public void onThemeChanged(boolean refreshAll) {
        // Selecting the same tab again re-reads both colours from the theme manager.
        select(mSelected);
    }
}
