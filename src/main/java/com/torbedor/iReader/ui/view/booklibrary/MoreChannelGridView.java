package com.torbedor.iReader.ui.view.booklibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/** A grid of channels, as tall as its rows (it sits in the channel manager's scroll view). */
public class MoreChannelGridView extends GridView {

    public MoreChannelGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalSpacing(GridSpacing.horizontalSpacing);
        setVerticalSpacing(GridSpacing.verticalSpacing);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An AT_MOST limit this large lets GridView measure every row, so it grows to full height
        // instead of scrolling. The shift by 2 keeps the size clear of the spec's mode bits.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
