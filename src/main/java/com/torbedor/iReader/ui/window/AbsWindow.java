package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

/**
 * A window shown over a screen by WindowControl: build(id) makes its views once, a tap outside
 * its content (contains) closes it, and it animates in and out unless disabled.
 */
public class AbsWindow extends RelativeLayout {

    protected int mId;
    protected boolean mBuilt;
    protected boolean mEnableAnimation = true;
    public boolean noPaddingTop;
    protected ListenerWindowStatus mListenerWindowStatus;
    WindowControl mControl;

    public AbsWindow(Context context) {
        super(context);
    }

    public AbsWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbsWindow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public int getWindowKey() {
        return mId;
    }

    /** Makes the window's views; runs once, from WindowControl.show. */
    protected void build(int id) {
        mId = id;
        setId(id);
        setClickable(true);
    }

    /**
     * Showing a window again reuses its views; build runs only on the first call.
     */
    void buildOnce(int id) {
        if (!mBuilt) {
            mBuilt = true;
            build(id);
        }
    }

    public void addRoot(View view) {
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void disableAnimation() {
        mEnableAnimation = false;
    }

    public void enableAnimation() {
        mEnableAnimation = true;
    }

    public void enableFocus() {
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
    }

    public void disableFocus() {
        setFocusable(false);
        setFocusableInTouchMode(false);
    }

    public void setListenerWindowStatus(ListenerWindowStatus listener) {
        mListenerWindowStatus = listener;
    }

    /** Whether the point (in this view's coordinates) falls on the window's content. */
    protected boolean contains(float x, float y) {
        // Only visible children count, and right and bottom edges are exclusive; with no children
        // every point is outside.
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            if (c.getVisibility() == VISIBLE && x >= c.getLeft() && x < c.getRight() && y >= c.getTop() && y < c.getBottom()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Closes on the finger's release, so a press that started inside but ends outside also
        // closes; without a control the tap is only swallowed.
        if (event.getAction() == MotionEvent.ACTION_UP && !contains(event.getX(), event.getY()) && mControl != null) {
            mControl.dissmiss(mId);
        }
        // Every touch is consumed, so nothing under the window receives it.
        return true;
    }

    protected void onEnterAnimation() {
        if (mEnableAnimation) {
            Animation a = new AlphaAnimation(0f, 1f);
            a.setDuration(200);
            startAnimation(a);
        }
    }

    protected void onCloseAnimation() {
        if (mEnableAnimation) {
            Animation a = new AlphaAnimation(1f, 0f);
            a.setDuration(200);
            startAnimation(a);
        }
    }

    /**
     * The enter animation starts before the listener hears of the opening.
     */
    void onShown() {
        onEnterAnimation();
        if (mListenerWindowStatus != null) {
            mListenerWindowStatus.onOpened(mId);
        }
    }

    void onClosed() {
        onCloseAnimation();
        if (mListenerWindowStatus != null) {
            mListenerWindowStatus.onClosed(mId);
        }
    }

    // The reader's menu windows.

    /** The reader draws its pages under the status bar: the window keeps clear of it. */
    public boolean isImmersive;

    /** The part that slides in from the bottom; the whole window for one without. */
    public View getBottomView() {
        return this;
    }

    public void close() {
        if (mControl != null) {
            mControl.dissmiss(mId);
        }
    }

    /**
     * Animation stays off afterwards; a later show is not animated until enableAnimation is
     * called.
     */
    public void closeWithoutAnimation() {
        disableAnimation();
        close();
    }
}
