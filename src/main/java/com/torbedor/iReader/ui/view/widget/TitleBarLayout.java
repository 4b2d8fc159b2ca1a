package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.tools.Util;

/** A title bar over a scrolling page, with a shade under it (shown once the page scrolls under the bar). */
public class TitleBarLayout extends FrameLayout {

    /** The bar itself: a toolbar whose icons take a colour, drawn below the status bar when immersive. */
    public static class TitleBar extends ZYToolbar {
        public TitleBar(Context context) {
            super(context);
        }

        public void setColorFilter(int color) {
            if (getNavigationIcon() != null) {
                // mutate keeps the tint on this icon alone, not on every user of the same
                // drawable. Without a navigation icon nothing is tinted.
                getNavigationIcon().mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }

        public void setImmersive(boolean immersive) {
            // Only the top padding changes, set to the status bar's height so the icons sit below
            // it.
            setPadding(getPaddingLeft(), immersive ? Util.getStatusBarHeight() : 0, getPaddingRight(), getPaddingBottom());
        }
    }

    private final TitleBar mTitleBar;
    private final View mShade;

    public TitleBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTitleBar = new TitleBar(context);
        mTitleBar.setMinimumHeight(Util.dipToPixel2(context, 48));
        addView(mTitleBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mShade = new View(context);
        mShade.setBackgroundColor(0x22000000);
        // Added after the bar, so the 1 dp shade draws on top of it along the layout's bottom
        // edge.
        addView(mShade, new LayoutParams(LayoutParams.MATCH_PARENT, Util.dipToPixel2(context, 1), android.view.Gravity.BOTTOM));
    }

    public TitleBar getTitleBar() {
        return mTitleBar;
    }

    public View getShadeView() {
        return mShade;
    }

    public void setShadeVisible(boolean visible) {
        mShade.setVisibility(visible ? VISIBLE : GONE);
    }
}
