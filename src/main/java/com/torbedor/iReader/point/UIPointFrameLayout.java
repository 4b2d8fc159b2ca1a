/*
 * Draws a red badge with a white count in the frame's top-right corner, on top of the children,
 * whenever the count given to setPoint is above zero.
 */
package com.torbedor.iReader.point;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** A frame that shows a red point with a count (setPoint) at its top right; none at zero. */
public class UIPointFrameLayout extends FrameLayout {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mPoint;

    public UIPointFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setPoint(int point) {
        mPoint = point;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mPoint <= 0) {
            return;
        }
        // The radius is 7 dp. At density 2 that is 14 px, so the circle's centre sits 14 px in
        // from both the right and top edges.
        float r = getResources().getDisplayMetrics().density * 7;
        float cx = getWidth() - r;
        mPaint.setColor(0xFFE8554D);
        canvas.drawCircle(cx, r, r, mPaint);
        mPaint.setColor(0xFFFFFFFF);
        mPaint.setTextSize(r * 1.4f);
        // Counts above 99 are drawn as "99". The text baseline sits at 1.5 radii below the top.
        canvas.drawText(mPoint > 99 ? "99" : String.valueOf(mPoint), cx, r * 1.5f, mPaint);
    }
}
