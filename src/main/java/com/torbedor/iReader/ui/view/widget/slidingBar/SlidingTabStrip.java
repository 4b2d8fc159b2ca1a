/*
 * Shows one equal-width tab per page of a ViewPager's adapter and draws a short line under the
 * current tab. A page listener on the pager records the current page and scroll offset, and onDraw
 * places the line from those two values, so it slides while pages are dragged. Tab taps turn the
 * pager, and both page events and taps go on to optional delegates. setViewPager needs a pager
 * that already has its adapter.
 */
package com.torbedor.iReader.ui.view.widget.slidingBar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The tab titles of a ViewPager in one row, the current one marked by a line under it; a tap turns to its page. */
public class SlidingTabStrip extends LinearLayout {

    public interface OnTabClickListener {
        void onTabClick(int position);
    }

    /**
     * Draws the line and also gives the colour of the selected tab's text.
     */
    private final Paint mPaint = new Paint();
    private ViewPager mPager;
    private ViewPager.OnPageChangeListener mDelegatePageListener;
    private OnTabClickListener mDelegateTabClickListener;
    /**
     * Together with mOffset this gives the line's position in tabs: page 1 at offset 0.5 puts it
     * halfway between tabs 1 and 2.
     */
    private int mCurrent;
    private float mOffset;

    public SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // LinearLayout skips onDraw by default; without this the line is never drawn.
        setWillNotDraw(false);
        mPaint.setColor(Color.rgb(0xe8, 0x55, 0x4d));
    }

    public void setDelegatePageListener(ViewPager.OnPageChangeListener listener) {
        mDelegatePageListener = listener;
    }

    public void setDelegateTabClickListener(OnTabClickListener listener) {
        mDelegateTabClickListener = listener;
    }

    public void setViewPager(ViewPager pager) {
        mPager = pager;
        // Old tabs are removed so a second call does not leave duplicates.
        removeAllViews();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            // A final copy so each tab's listener keeps its own index.
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(pager.getAdapter().getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only turns the pager; the highlight changes when the pager reports
                    // onPageSelected.
                    mPager.setCurrentItem(position);
                    if (mDelegateTabClickListener != null) {
                        mDelegateTabClickListener.onTabClick(position);
                    }
                }
            });
            // Zero width with weight 1 splits the row equally among the tabs.
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // While dragging, position is the left page of the two in view and positionOffset
                // runs from 0 to 1.
                mCurrent = position;
                mOffset = positionOffset;
                invalidate();
                if (mDelegatePageListener != null) {
                    mDelegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }

            @Override
            public void onPageSelected(int position) {
                mCurrent = position;
                // The offset is cleared so the line settles exactly under the selected tab.
                mOffset = 0;
                updateTabs();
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
        // Taken from the pager so the right tab is marked before any page event arrives.
        mCurrent = pager.getCurrentItem();
        updateTabs();
    }

    /**
     * Colours the selected tab with the line's colour and the others dark grey, then redraws the
     * line.
     */
    private void updateTabs() {
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setTextColor(i == mCurrent ? mPaint.getColor() : Color.DKGRAY);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getChildCount() == 0) {
            return;
        }
        // Worked example: 1080 px wide, 3 tabs gives 360 px each; at page 1 with offset 0.5, left
        // = 1.5 × 360 + 90 = 630 and right = 810, half a tab wide and centred on 720.
        float width = getWidth() / (float) getChildCount();
        float left = (mCurrent + mOffset) * width + width / 4;
        // Two dp in pixels, so the line keeps its thickness across screen densities.
        float height = getResources().getDisplayMetrics().density * 2;
        canvas.drawRect(left, getHeight() - height, left + width / 2, getHeight(), mPaint);
    }
}
