/*
 * Swipe handling depends on one flag. When the flag is off, both the intercept and the touch
 * handler return false before reaching ViewPager, so drags go on to the children or the parent.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/** A ViewPager whose swiping can be switched off (its pages then change only through setCurrentItem). */
public class ZYViewPager extends ViewPager {

    private boolean mCanScroll = true;

    public ZYViewPager(Context context) {
        super(context);
    }

    public ZYViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanScroll(boolean canScroll) {
        mCanScroll = canScroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Because of the short-circuit, ViewPager never sees the event while scrolling is off, so
        // no drag starts.
        return mCanScroll && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mCanScroll && super.onTouchEvent(ev);
    }
}
