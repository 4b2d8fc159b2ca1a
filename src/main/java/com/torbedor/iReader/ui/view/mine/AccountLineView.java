/*
 * Builds a horizontal row in code: a title that takes all spare width, a balance text, and an
 * outlined button at the end. setAttr fills the balance and the button after construction.
 * onThemeChanged recolours the three texts and rebuilds the button's rounded outline in the accent
 * colour. init calls it once, so the row is themed before any theme change arrives.
 */
package com.torbedor.iReader.ui.view.mine;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;
import com.vellelor.iReader.shiguang.R;

/**
 * The Mine tab's account row: its title, the balance and a button (recharge) with its own click
 * listener; a click elsewhere on the row goes to the row's listener.
 */
public class AccountLineView extends LinearLayout implements OnThemeChangedListener {

    private TextView mTitle;
    private TextView mBalance;
    private TextView mButton;

    public AccountLineView(Context context) {
        super(context);
        init(context);
    }

    public AccountLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        mTitle = new TextView(context);
        mTitle.setText(R.string.mine_title_account);
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // Width 0 with weight 1 lets the title absorb all leftover space, which pushes the balance
        // and the button to the right end.
        addView(mTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        mBalance = new TextView(context);
        mBalance.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        addView(mBalance, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mButton = new TextView(context);
        mButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        mButton.setGravity(Gravity.CENTER);
        // The button's horizontal and vertical padding, 12dp and 4dp, converted to pixels.
        int h = Util.dipToPixel(context, 12);
        int v = Util.dipToPixel(context, 4);
        mButton.setPadding(h, v, h, v);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.leftMargin = Util.dipToPixel(context, 10);
        addView(mButton, lp);
        // Applies the current theme colours at creation; the argument is not read by this method.
        onThemeChanged(true);
    }

    /** The balance text, the button's text and what a click on the button does. */
    public void setAttr(String balance, String buttonText, View.OnClickListener buttonListener) {
        mBalance.setText(balance);
        mButton.setText(buttonText);
        // Only clicks on the button reach this listener; the row's own click listener is set
        // separately and is left alone.
        mButton.setOnClickListener(buttonListener);
    }

    @Override
    public void onThemeChanged(boolean refreshAll) {
        ThemeManager tm = ThemeManager.getInstance();
        mTitle.setTextColor(tm.getColor(R.color.theme_mefragment_item_text_color));
        mBalance.setTextColor(tm.getColor(R.color.theme_mefragment_item_text_desc_color));
        int accent = tm.getColor(R.color.theme_red_font_color);
        mButton.setTextColor(accent);
        // A new drawable on each call, so the 1dp stroke with 14dp corners picks up the new accent
        // colour.
        GradientDrawable bg = new GradientDrawable();
        bg.setStroke(Util.dipToPixel(getContext(), 1), accent);
        bg.setCornerRadius(Util.dipToPixel(getContext(), 14));
        mButton.setBackgroundDrawable(bg);
    }
}
