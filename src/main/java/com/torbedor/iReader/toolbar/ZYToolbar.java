/*
 * A support Toolbar whose background comes from ThemeUtil on each onThemeChanged call. Its
 * constructors only pass their arguments on, so the skin background is set only when
 * onThemeChanged is called.
 */
package com.torbedor.iReader.toolbar;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.tools.ThemeUtil;

/**
 * The screens' title bar: a support Toolbar in the current skin, with views added on its right.
 */
public class ZYToolbar extends Toolbar implements OnThemeChangedListener {

    public ZYToolbar(Context context) {
        super(context);
    }

    public ZYToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZYToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The view wraps its content in width, fills the bar's height and sits at the right end,
     * centred vertically.
     */
    public void addRightView(View view) {
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        addView(view, lp);
    }

    /**
     * The caller supplies its own layout params, which this method passes on unchanged.
     */
    public void addCustomView(View view, LayoutParams params) {
        addView(view, params);
    }

    @Override
    public void onThemeChanged(boolean refreshAll) {
        // Reads the title bar background again, so a change of skin or night mode shows here.
        setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
    }
}
