/*
 * Places a single body view in a full-width, wrap-height slot at the top, the vertical centre or
 * the bottom, chosen from the vertical part of a Gravity value. setBodyView and setBodyGravity
 * must come before build; without a body, nothing is added.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

/** A window that shows one view (its body) at a side of the screen. */
public class WindowGravity extends AbsWindow {
    private View mBody;
    private int mGravity = Gravity.BOTTOM;

    public WindowGravity(Context context) {
        super(context);
    }

    public void setBodyView(View body) {
        mBody = body;
    }

    public void setButtomBackground(int resId) {
        if (mBody != null) {
            mBody.setBackgroundResource(resId);
        }
    }

    public void setBodyGravity(int gravity) {
        mGravity = gravity;
    }

    @Override
    protected void build(int id) {
        super.build(id);
        if (mBody != null) {
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            // Only the vertical bits count. TOP gives the top, CENTER_VERTICAL and CENTER give the
            // centre, and BOTTOM or a value with no vertical bits gives the bottom.
            lp.addRule((mGravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP ? ALIGN_PARENT_TOP
                    : (mGravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL ? CENTER_VERTICAL : ALIGN_PARENT_BOTTOM);
            addView(mBody, lp);
        }
    }
}
