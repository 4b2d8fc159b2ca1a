/*
 * Draws a TextView's text as usual, then draws a thin dashed rule under every laid-out line in the
 * current text colour, so the dashes follow line wrapping and colour changes.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

/** A text with a dashed line under each of its lines (the idea on a share card). */
public class DashTextView extends TextView {
    private final Paint mDash = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DashTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stroke width and dash lengths scale with screen density: at density 2 the line is 2 px
        // thick, with 6 px dashes and 4 px gaps.
        float d = getResources().getDisplayMetrics().density;
        mDash.setStyle(Paint.Style.STROKE);
        mDash.setStrokeWidth(d);
        mDash.setPathEffect(new DashPathEffect(new float[]{3 * d, 2 * d}, 0));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Layout layout = getLayout();
        if (layout == null) {
            return;
        }
        // The colour is read on each draw, so a text colour changed after construction still
        // matches.
        mDash.setColor(getCurrentTextColor());
        for (int i = 0; i < layout.getLineCount(); i++) {
            // Layout coordinates start below the top padding. The 1 px lift keeps the dash inside
            // the line's bottom instead of on the next line's top.
            float y = getPaddingTop() + layout.getLineBottom(i) - 1;
            canvas.drawLine(getPaddingLeft(), y, getWidth() - getPaddingRight(), y, mDash);
        }
    }
}
