/*
 * A text view that shows today's reading minutes through a format string, coloured by
 * ThemeManager. The colour is read again on each onThemeChanged call. This class does not register
 * itself with ThemeManager.
 */
package com.torbedor.iReader.sign;

import android.content.Context;
import android.util.TypedValue;
import android.widget.TextView;

import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.vellelor.iReader.shiguang.R;

/** The shelf toolbar's line of today's reading time. */
public class ReadTimeLayout extends TextView implements OnThemeChangedListener {
    public ReadTimeLayout(Context context) {
        super(context);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // Applies the current theme's colour once, so the text is coloured before any theme change
        // happens.
        onThemeChanged(true);
        // Starts at 0 minutes until a caller supplies the real time.
        setReadTimeText(0);
    }

    /** minutes: today's reading time in minutes. */
    public void setReadTimeText(long minutes) {
        setText(getResources().getString(R.string.bookshelf_read_time, minutes));
    }

    @Override
    public void onThemeChanged(boolean refreshAll) {
        setTextColor(ThemeManager.getInstance().getColor(R.color.bookshelf_text_color));
    }
}
