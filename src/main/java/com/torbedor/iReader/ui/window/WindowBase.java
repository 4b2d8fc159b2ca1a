/*
 * Gives the menu windows a shared layout on top of AbsWindow. build adds a vertical container
 * aligned to the parent's bottom, subclasses fill it through addButtom, and addTitleBar creates a
 * top container on first use. onEnterAnimation and onCloseAnimation slide those containers by
 * their own height over 200 ms, unless mEnableAnimation is off. Subclasses must call super.build
 * before addButtom, because mButtomLayout is created there.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

/**
 * A menu window: an optional title bar at the top and a bottom part (addButtom), which slide in
 * and out.
 */
public class WindowBase extends AbsWindow {

    protected LayoutInflater mInflater;
    protected LinearLayout mTitleBarLayout;
    protected LinearLayout mButtomLayout;
    /**
     * Set by subclasses. Only onCloseAnimation(View, Animation) attaches it, so it hears the
     * bottom part's closing slide and not the title's.
     */
    protected Animation.AnimationListener mAnimationListener;

    public WindowBase(Context context) {
        super(context);
        mInflater = LayoutInflater.from(context);
    }

    public WindowBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInflater = LayoutInflater.from(context);
    }

    public WindowBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    protected void build(int id) {
        super.build(id);
        mButtomLayout = new LinearLayout(getContext());
        mButtomLayout.setOrientation(LinearLayout.VERTICAL);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(ALIGN_PARENT_BOTTOM);
        addView(mButtomLayout, lp);
    }

    public void addButtom(View view, int height) {
        // A height of 0 or less means wrap content; WindowAutoScroll uses this with
        // addButtom(root, 0).
        mButtomLayout.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                height > 0 ? height : ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void addTitleBar(View view, ViewGroup.LayoutParams params) {
        // The title container is created on first use, so windows without a title bar keep
        // mTitleBarLayout null, and each title animation step checks for that.
        if (mTitleBarLayout == null) {
            mTitleBarLayout = new LinearLayout(getContext());
            mTitleBarLayout.setOrientation(LinearLayout.VERTICAL);
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lp.addRule(ALIGN_PARENT_TOP);
            addView(mTitleBarLayout, lp);
        }
        mTitleBarLayout.addView(view, params);
    }

    public View getBottomView() {
        return mButtomLayout;
    }

    protected void onStartTitleAnimation(Animation animation) {
        if (mTitleBarLayout != null) {
            mTitleBarLayout.startAnimation(animation);
        }
    }

    protected void onCloseTitleAnimation(Animation animation) {
        if (mTitleBarLayout != null) {
            mTitleBarLayout.startAnimation(animation);
        }
    }

    protected void onCloseAnimation(View view, Animation animation) {
        if (mAnimationListener != null) {
            animation.setAnimationListener(mAnimationListener);
        }
        view.startAnimation(animation);
    }

    @Override
    protected void onEnterAnimation() {
        if (!mEnableAnimation) {
            return;
        }
        // Offsets are fractions of the view's own height: 1 starts the bottom part one full height
        // below its place, and the title's -1 starts it one full height above.
        slide(mButtomLayout, 1f, 0f);
        if (mTitleBarLayout != null) {
            onStartTitleAnimation(translate(-1f, 0f));
        }
    }

    @Override
    protected void onCloseAnimation() {
        if (!mEnableAnimation) {
            return;
        }
        if (mButtomLayout != null) {
            onCloseAnimation(mButtomLayout, translate(0f, 1f));
        }
        if (mTitleBarLayout != null) {
            onCloseTitleAnimation(translate(0f, -1f));
        }
    }

    private void slide(View v, float from, float to) {
        if (v != null) {
            v.startAnimation(translate(from, to));
        }
    }

    /**
     * Only the Y offset moves. With from 0 and to 1, a view aligned to the bottom ends one full
     * height lower, off the bottom edge.
     */
    private static Animation translate(float from, float to) {
        Animation a = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, from, Animation.RELATIVE_TO_SELF, to);
        a.setDuration(200);
        return a;
    }
}
