/*
 * Maps the list's scroll position to a 0-to-1 progress that sets the title bar's background alpha
 * and the shade's alpha, and calls the listener when the progress reaches or leaves 1. The list is
 * its own scroll listener, and onScroll computes nothing until both setTitleView and setHeadView
 * have been called.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.vellelor.iReader.shiguang.R;

/**
 * A list under a see-through title bar: as its head scrolls up under the bar, the bar's background
 * comes in (progress 0 to 1) and the listener hears when the head has gone under it and when it is
 * back.
 */
public class CustomListView extends ListView implements AbsListView.OnScrollListener {

    public interface OnHeadOffsetChangedListener {
        void onHeadOffsetChanged(boolean isup);
    }

    private View mTitleView;
    private View mShadeView;
    private View mHeadView;
    private int mStatusHeight;
    private boolean mFontStatusColor;
    private float mProgress;
    /**
     * Starts true to match progress 0, so the listener first fires when the progress reaches 1.
     */
    private boolean mUp = true;
    private OnHeadOffsetChangedListener mHeadListener;

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Calls super directly so that the list registers itself as its own scroll listener.
        super.setOnScrollListener(this);
    }

    public void setTitleView(View titleView, View shadeView) {
        mTitleView = titleView;
        mShadeView = shadeView;
        // Resets the bar to transparent and the shade to hidden when the views are set.
        setProgress(0);
    }

    public void setHeadView(View headView) {
        mHeadView = headView;
    }

    public void setSupportFontStatusColor(boolean support) {
        mFontStatusColor = support;
    }

    public void setStatusHeight(int height) {
        mStatusHeight = height;
    }

    public void setOnHeadOffsetChangedListener(OnHeadOffsetChangedListener listener) {
        mHeadListener = listener;
    }

    public float getProgress() {
        return mProgress;
    }

    /** How far the head has gone under the title bar, 0 to 1; the bar's background follows. */
    public void setProgress(float progress) {
        mProgress = Math.max(0, Math.min(1, progress));
        if (mTitleView != null) {
            // The top byte is progress times 255 over the theme background's RGB, e.g. 0.5 gives
            // alpha 127; the color is read again on each call, which lets refreshTheme pick up a
            // new theme.
            mTitleView.setBackgroundColor(((int) (mProgress * 255) << 24) | (getResources().getColor(R.color.color_common_theme_background) & 0xFFFFFF));
        }
        if (mShadeView != null) {
            mShadeView.setAlpha(mProgress);
        }
        // up stays true until the head is fully under the bar (progress 1); the listener hears
        // only changes, with true when the head comes back.
        boolean up = mProgress < 1;
        if (up != mUp) {
            mUp = up;
            if (mHeadListener != null) {
                mHeadListener.onHeadOffsetChanged(up);
            }
        }
    }

    public void refreshTheme() {
        setProgress(mProgress);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mHeadView == null || mTitleView == null) {
            return;
        }
        int range = mHeadView.getHeight() - mTitleView.getHeight() - mStatusHeight;
        // Once the first item has left the screen, the bar is fully shown. With no children, or a
        // head no taller than the bars, the progress is 0.
        if (firstVisibleItem > 0 || getChildCount() == 0 || range <= 0) {
            setProgress(firstVisibleItem > 0 ? 1 : 0);
        } else {
            // Example: head 600, bar 120 and status 60 give a range of 420, and a first child
            // whose top is -210 gives 0.5; values past 1 are clamped by setProgress.
            setProgress(-getChildAt(0).getTop() / (float) range);
        }
    }
}
