/*
 * Measures every child at one column width with unbounded height and adds the tallest height of
 * each row to its own height. Children are then placed left to right, wrapping after every
 * mColumns children.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/** Lays its children out in rows of setColumnNumber equal columns, each row as tall as its tallest child. */
public class CustomGridLayout extends ViewGroup {
    private int mColumns = 1;

    public CustomGridLayout(Context context) {
        super(context);
    }

    public void setColumnNumber(int columns) {
        // At least one column, so the divisions and the modulo by mColumns never divide by zero.
        mColumns = Math.max(1, columns);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Integer division drops the remainder: 305px of content in 3 columns gives 101px cells,
        // leaving 2px unused at the right.
        int cell = (width - getPaddingLeft() - getPaddingRight()) / mColumns;
        int height = getPaddingTop() + getPaddingBottom();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            // A row ends at its last column or at the last child, so a partly filled final row
            // still adds its height.
            if (i % mColumns == mColumns - 1 || i == getChildCount() - 1) {
                height += rowHeight;
                rowHeight = 0;
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cell = (r - l - getPaddingLeft() - getPaddingRight()) / mColumns;
        int top = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int left = getPaddingLeft() + (i % mColumns) * cell;
            // Each child keeps its own measured height from the row's top; shorter children are
            // not stretched to the row height.
            child.layout(left, top, left + cell, top + child.getMeasuredHeight());
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            // Only a completed row moves top down; nothing after the final row needs it.
            if (i % mColumns == mColumns - 1) {
                top += rowHeight;
                rowHeight = 0;
            }
        }
    }
}
