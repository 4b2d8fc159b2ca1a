package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.view.View;
import android.view.animation.ScaleAnimation;

/** A window placed at a rectangle of the screen (a popup over the page), opening from a pivot. */
public class WindowSite extends AbsWindow {
    /**
     * These are the body's margins and size in pixels, inside this window's layout.
     */
    protected final int mLeft;
    protected final int mTop;
    protected final int mWidth;
    protected final int mHeight;
    private View mBody;
    /**
     * By default the window opens from the centre of its top edge.
     */
    private float mPivotX = 0.5f;
    private float mPivotY;

    public WindowSite(Context context, int left, int top, int width, int height) {
        super(context);
        mLeft = left;
        mTop = top;
        mWidth = width;
        mHeight = height;
    }

    public void setBodyView(View body) {
        mBody = body;
    }

    /** Where it opens from: a fraction of its height (py) and of its width (px). */
    public void setWindowPivotY(float py, float px) {
        mPivotY = py;
        mPivotX = px;
    }

    @Override
    protected void build(int id) {
        super.build(id);
        // Without a body view the window stays empty.
        if (mBody != null) {
            LayoutParams lp = new LayoutParams(mWidth, mHeight);
            lp.leftMargin = mLeft;
            lp.topMargin = mTop;
            addView(mBody, lp);
        }
    }

    @Override
    protected void onEnterAnimation() {
        if (mEnableAnimation && mBody != null) {
            // The body grows from 80% to full size over 200 ms around the pivot. This happens only
            // when animation is enabled.
            ScaleAnimation a = new ScaleAnimation(0.8f, 1f, 0.8f, 1f, ScaleAnimation.RELATIVE_TO_SELF, mPivotX,
                    ScaleAnimation.RELATIVE_TO_SELF, mPivotY);
            a.setDuration(200);
            mBody.startAnimation(a);
        }
    }
}
