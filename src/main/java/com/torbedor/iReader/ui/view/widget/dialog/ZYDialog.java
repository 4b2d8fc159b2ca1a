/*
 * Builds a title-less Dialog around a root view. The Builder collects window settings, and create
 * writes them into the window's layout params, leaving zero or negative values at the window's
 * defaults. A key listener from the builder sees each key event before normal dialog handling and
 * can consume it. create does not show the dialog; the caller does.
 */
package com.torbedor.iReader.ui.view.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * A dialog around a given view, placed and sized through its builder (newDialog(...)...create()).
 */
public class ZYDialog extends Dialog {

    private OnZYKeyListener mKeyListener;

    protected ZYDialog(Context context, int theme) {
        super(context, theme);
    }

    public static Builder newDialog(Context context) {
        return new Builder(context);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Gets every key event, downs and ups alike; true stops it here, so back then does not
        // close the dialog, and false leaves it to Dialog.
        if (mKeyListener != null && mKeyListener.onKeyCallback(this, event.getKeyCode(), event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    public static class Builder {
        private final Context mContext;
        private int mTheme;
        private int mFormat;
        private int mAnimationId;
        private int mGravity;
        private View mRootView;
        private boolean mTransparent;
        /**
         * Below zero keeps the window's own dim amount; a value from 0 to 1 replaces it.
         */
        private float mDimAmount = -1;
        private int mOffsetX;
        private int mOffsetY;
        private int mWidth;
        private OnZYKeyListener mKeyListener;

        Builder(Context context) {
            mContext = context;
        }

        public Builder setTheme(int theme) { mTheme = theme; return this; }
        public Builder setWindowFormat(int format) { mFormat = format; return this; }
        public Builder setAnimationId(int animationId) { mAnimationId = animationId; return this; }
        public Builder setGravity(int gravity) { mGravity = gravity; return this; }
        public Builder setRootView(View view) { mRootView = view; return this; }
        public Builder setTransparent(boolean transparent) { mTransparent = transparent; return this; }
        public Builder setDimAmount(float dimAmount) { mDimAmount = dimAmount; return this; }
        public Builder setOffsetX(int x) { mOffsetX = x; return this; }
        public Builder setOffsetY(int y) { mOffsetY = y; return this; }
        public Builder setWindowWidth(int width) { mWidth = width; return this; }
        public Builder setOnZYKeyCallbackListener(OnZYKeyListener l) { mKeyListener = l; return this; }

        public ZYDialog create() {
            // Theme 0 makes Dialog use the context's default dialog theme.
            ZYDialog dialog = new ZYDialog(mContext, mTheme);
            // Must come before setContentView, since a window feature cannot be requested once
            // content is added.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.mKeyListener = mKeyListener;
            if (mRootView != null) {
                dialog.setContentView(mRootView);
            }
            Window w = dialog.getWindow();
            WindowManager.LayoutParams lp = w.getAttributes();
            // Each zero or non-positive setting keeps the window's value; offsets are always
            // written, so unset ones become 0.
            if (mFormat != 0) lp.format = mFormat;
            if (mAnimationId != 0) lp.windowAnimations = mAnimationId;
            if (mGravity != 0) lp.gravity = mGravity;
            if (mDimAmount >= 0) lp.dimAmount = mDimAmount;
            if (mWidth > 0) lp.width = mWidth;
            lp.x = mOffsetX;
            lp.y = mOffsetY;
            w.setAttributes(lp);
            if (mTransparent) {
                // Color 0 is fully transparent, so only the root view draws a background.
                w.setBackgroundDrawable(new ColorDrawable(0));
            }
            return dialog;
        }
    }
}
