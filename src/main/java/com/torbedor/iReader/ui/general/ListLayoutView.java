package com.torbedor.iReader.ui.general;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

/** A short list laid out in full (inside another scrolling list): the adapter's rows, one under another. */
public class ListLayoutView extends LinearLayout {
    public ListLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * Every row is rebuilt on each call, with no recycling. Later changes to the adapter show only
     * after another setAdapter.
     */
    public void setAdapter(BaseAdapter adapter) {
        removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            addView(adapter.getView(i, null, this));
        }
    }
}
