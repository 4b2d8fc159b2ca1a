/*
 * Lays out a store page as a vertical white panel pinned to the bottom of a full-size frame. The
 * panel holds an optional title bar, with a text title and a close button, and below it a web view
 * that fills the rest. onMeasure sizes the panel from the chosen size before the frame measures
 * it. Close taps and the shown state go out to listeners set by the caller.
 */
package com.torbedor.iReader.ui.view.bookCityWindow;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A store page over the reader: a title bar with a close button and the page, taking the lower part
 * of the screen (size 1 a third, 2 a half, 3 two thirds) over a dimmed mask above it.
 */
public class CommonWindow extends FrameLayout {
    private final WindowWebView mWebView;
    private final LinearLayout mPanel;
    private final LinearLayout mTitleBar;
    private final TextView mTitle;
    private WindowEventListener mAnimationListener;
    private CloseIconListener mCloseListener;
    private int mMaskTop;
    /**
     * Defaults to half the height until setSize is called.
     */
    private int mSize = 2;

    public CommonWindow(Context context) {
        super(context);
        mPanel = new LinearLayout(context);
        mPanel.setOrientation(LinearLayout.VERTICAL);
        mPanel.setBackgroundColor(Color.WHITE);
        mTitleBar = new LinearLayout(context);
        mTitleBar.setGravity(Gravity.CENTER_VERTICAL);
        mTitle = new TextView(context);
        // Weight 1 with zero width lets the title take whatever space the close button leaves.
        mTitleBar.addView(mTitle, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView close = new TextView(context);
        close.setText("×");
        close.setTextSize(22);
        // Padding is in raw pixels, not scaled by density.
        close.setPadding(24, 8, 24, 8);
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCloseListener != null) {
                    mCloseListener.onClickClose();
                }
            }
        });
        mTitleBar.addView(close);
        // Hidden until setShowTitleBar(true).
        mTitleBar.setVisibility(GONE);
        mPanel.addView(mTitleBar);
        mWebView = new WindowWebView(context);
        // Zero height with weight 1 makes the page take all panel height below the title bar.
        mPanel.addView(mWebView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // Bottom gravity keeps the panel at the frame's lower edge whatever height onMeasure gives
        // it, leaving the space above it free.
        addView(mPanel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.BOTTOM));
    }

    public WindowWebView getWebView() {
        return mWebView;
    }

    /** 1: a third of the screen, 2: a half, 3: two thirds. */
    public void setSize(int size) {
        mSize = size;
        // requestLayout makes onMeasure run again and pick the new height.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int h = MeasureSpec.getSize(heightMeasureSpec);
        LayoutParams lp = (LayoutParams) mPanel.getLayoutParams();
        // The panel height is set before the frame measures its children, so the new value applies
        // in this pass. With 1800 px, size 3 or more gives 1200, size 2 gives 900, and anything
        // else gives 600.
        lp.height = mSize >= 3 ? h * 2 / 3 : mSize == 2 ? h / 2 : h / 3;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setShowTitleBar(boolean show) {
        mTitleBar.setVisibility(show ? VISIBLE : GONE);
    }

    public void setShowTitle(boolean show, String title) {
        // Hiding clears only the text; the bar's visibility is set separately by setShowTitleBar.
        mTitle.setText(show ? title : "");
    }

    /** The part above the page (dimmed); taps there close the window. */
    public void setMaskArea(int top) {
        mMaskTop = top;
    }

    public boolean hasMask() {
        // Windows smaller than two thirds always count as masked. A two-thirds window counts only
        // once a mask top above zero has been set.
        return mSize < 3 || mMaskTop > 0;
    }

    public void setAnimationListener(WindowEventListener listener) {
        mAnimationListener = listener;
    }

    public void setIClickCloseIconListener(CloseIconListener listener) {
        mCloseListener = listener;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Only a change to VISIBLE reports tag 2; hiding reports nothing.
        if (mAnimationListener != null && visibility == VISIBLE) {
            mAnimationListener.onWindowEvent(2);
        }
    }
}
