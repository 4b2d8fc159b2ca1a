/*
 * On every scroll, fades the linked ShaderRotateView by how far the content has scrolled relative
 * to that view's bottom edge.
 */
package com.torbedor.iReader.ui.view.networkDiagnose;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The diagnosis page's scroll view: the radar at its top fades as it scrolls away.
 */
public class DiagnoseScrollView extends ScrollView {

    private ShaderRotateView mRotateView;

    public DiagnoseScrollView(Context context) {
        super(context);
    }

    public DiagnoseScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setShaderRotateView(ShaderRotateView view) {
        mRotateView = view;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Waits until the radar is set and laid out. Alpha is 1 minus scrollY divided by the
        // radar's bottom: with a bottom of 300, a scroll of 150 gives 0.5, and a scroll of 300 or
        // more clamps to 0.
        if (mRotateView != null && mRotateView.getHeight() > 0) {
            mRotateView.setAlpha(Math.max(0f, 1f - (float) t / mRotateView.getBottom()));
        }
    }
}
