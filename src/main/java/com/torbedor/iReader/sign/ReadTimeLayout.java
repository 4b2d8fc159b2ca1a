package com.torbedor.iReader.sign;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.TextView;

import com.vellelor.iReader.shiguang.R;

/** The shelf toolbar's line of today's reading time. */
public class ReadTimeLayout extends TextView {
    public ReadTimeLayout(Context context) {
        super(context);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        setTextColor(Color.BLACK);
        setReadTimeText(0);
    }

    /** minutes: today's reading time in minutes. */
    public void setReadTimeText(long minutes) {
        setText(getResources().getString(R.string.bookshelf_read_time, minutes));
    }
}
