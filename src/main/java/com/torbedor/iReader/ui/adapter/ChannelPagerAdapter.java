/*
 * Gives each pager page a FrameLayout with a generated id, holding a WebFragment added through the
 * host fragment's child fragment manager. The adds and removes made during one pager update are
 * gathered in one shared transaction, which finishUpdate commits at once. Each channel's
 * mFragmentClient points at its live fragment, and mCurrent points at the primary page's fragment.
 * destroyItem clears both, and onFragmentReplaced moves them to a new fragment. Because
 * getItemPosition always returns POSITION_NONE, the notifyDataSetChanged call in setChannels
 * rebuilds every page.
 */
package com.torbedor.iReader.ui.adapter;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.torbedor.iReader.bookLibrary.model.Channel;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.fragment.base.CoverFragmentManager;
import com.torbedor.iReader.ui.view.CustomNestedScrollView;

import java.util.ArrayList;

/**
 * The store's channel pages: each channel's web page (WebFragment, without a title bar) as a child
 * of the store, made when its page is first needed and dropped with it.
 */
public class ChannelPagerAdapter extends PagerAdapter {

    /**
     * Callback for page selections, fed by the listener that bindViewPager adds.
     */
    public interface PageSelectListener {
        void onPageSelected(int position);
    }

    private final BaseFragment mHost;
    private ArrayList<Channel> mChannels;
    private PageSelectListener mPageSelectListener;
    /**
     * Pending transaction shared by instantiateItem and destroyItem during one update; it is null
     * between updates, because finishUpdate commits it and clears it.
     */
    private FragmentTransaction mTransaction;
    /**
     * Fragment of the page the pager last made primary; it is null once that page is destroyed.
     */
    private BaseFragment mCurrent;

    public ChannelPagerAdapter(CoverFragmentManager coverManager, ArrayList<Channel> channels,
                               CustomNestedScrollView scrollView, BaseFragment host) {
        mHost = host;
        mChannels = channels;
    }

    public void setPageSelectListener(PageSelectListener listener) {
        mPageSelectListener = listener;
    }

    /**
     * The added listener reads mPageSelectListener at each selection, so a listener set after
     * binding still gets the calls.
     */
    public void bindViewPager(ViewPager pager) {
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (mPageSelectListener != null) {
                    mPageSelectListener.onPageSelected(position);
                }
            }
        });
    }

    public ArrayList<Channel> getChannels() {
        return mChannels;
    }

    /**
     * Because getItemPosition returns POSITION_NONE, the pager destroys and rebuilds every page
     * for the new list.
     */
    public void setChannels(ArrayList<Channel> channels) {
        mChannels = channels;
        notifyDataSetChanged();
    }

    public BaseFragment getCurrentFragment() {
        return mCurrent;
    }

    /** A channel's page that the store replaced with another page. */
    public void onFragmentReplaced(BaseFragment oldFragment, BaseFragment newFragment) {
        if (mChannels == null) {
            return;
        }
        // Every channel whose client still holds the old fragment is pointed at the new one;
        // channels without a client are skipped.
        for (Channel c : mChannels) {
            if (c.mFragmentClient != null && c.mFragmentClient.getFragment() == oldFragment) {
                c.mFragmentClient = new Channel.FragmentClient(newFragment);
            }
        }
        // The current page follows the replacement, so getCurrentFragment returns the new
        // fragment.
        if (mCurrent == oldFragment) {
            mCurrent = newFragment;
        }
    }

    @Override
    public int getCount() {
        return mChannels == null ? 0 : mChannels.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mChannels.get(position).name;
    }

    /**
     * Pages are kept in the host's child fragment manager, so they belong to the host fragment.
     */
    private FragmentManager fm() {
        return mHost.getChildFragmentManager();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Channel channel = mChannels.get(position);
        // Each page needs its own container id, because the transaction adds the fragment by id
        // and two pages must never share one.
        FrameLayout page = new FrameLayout(container.getContext());
        page.setId(View.generateViewId());
        // The container is in the view tree before finishUpdate commits, so the fragment can find
        // its container by id.
        container.addView(page);
        Bundle args = new Bundle();
        args.putString(WebFragment.ARG_URL, channel.url);
        args.putBoolean(WebFragment.ARG_SHOW_TITLE, false);
        WebFragment fragment = WebFragment.newInstance(args);
        // The first add or remove of an update opens the transaction, and later calls reuse it.
        if (mTransaction == null) {
            mTransaction = fm().beginTransaction();
        }
        mTransaction.add(page.getId(), fragment);
        // The page's tag holds its fragment, which destroyItem and setPrimaryItem read back.
        channel.mFragmentClient = new Channel.FragmentClient(fragment);
        page.setTag(fragment);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the page view returned by instantiateItem, with its fragment in the tag.
        View page = (View) object;
        BaseFragment fragment = (BaseFragment) page.getTag();
        if (mTransaction == null) {
            mTransaction = fm().beginTransaction();
        }
        mTransaction.remove(fragment);
        container.removeView(page);
        // The bounds check covers a list that setChannels shrank. The identity check leaves alone
        // a client that already points at a newer fragment.
        if (mChannels != null && position < mChannels.size() && mChannels.get(position).mFragmentClient != null
                && mChannels.get(position).mFragmentClient.getFragment() == fragment) {
            mChannels.get(position).mFragmentClient = null;
        }
        if (mCurrent == fragment) {
            mCurrent = null;
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // The primary page's fragment is read from its tag; a null object clears it.
        mCurrent = object == null ? null : (BaseFragment) ((View) object).getTag();
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mTransaction != null) {
            // Commits all the gathered adds and removes at once, allowing state loss so that an
            // update after the host saved its state does not throw.
            mTransaction.commitNowAllowingStateLoss();
            mTransaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are matched by their view, which is the object instantiateItem returns.
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // Every page is reported as gone, so each notifyDataSetChanged recreates all pages and
        // their fragments.
        return POSITION_NONE;
    }
}
