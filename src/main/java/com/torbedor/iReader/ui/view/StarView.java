/*
 * Draws max stars side by side. Each star is a ten-point path that alternates outer and inner
 * radius, filled gold up to the score and grey after it. setScore stores both values and
 * invalidates, so a redraw follows.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/** A comment's score as a row of stars: score filled of max. */
public class StarView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mStar = new Path();
    private float mMax = 5;
    private float mScore;

    public StarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScore(float max, float score) {
        mMax = max;
        mScore = score;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The fractional part of max is dropped; zero or less draws nothing.
        int count = (int) mMax;
        if (count <= 0) {
            return;
        }
        // Each star gets a square cell that fits both the height and an equal share of the width:
        // 100 x 30 with five stars gives 20 px cells and 9 px points.
        float size = Math.min(getHeight(), getWidth() / (float) count);
        for (int i = 0; i < count; i++) {
            mStar.reset();
            float cx = size * i + size / 2, cy = getHeight() / 2f, r = size * 0.45f;
            for (int k = 0; k < 10; k++) {
                // Vertices start straight up and step 36 degrees. y is subtracted because canvas y
                // grows downward.
                double a = Math.PI / 2 + k * Math.PI / 5;
                float rr = k % 2 == 0 ? r : r * 0.45f;
                float x = cx + (float) (rr * Math.cos(a)), y = cy - (float) (rr * Math.sin(a));
                if (k == 0) {
                    mStar.moveTo(x, y);
                } else {
                    mStar.lineTo(x, y);
                }
            }
            mStar.close();
            // A star lights when its index is below the score, so a part score lights the next
            // star as well: 3.5 of 5 fills four stars.
            mPaint.setColor(i < mScore ? 0xffffb400 : 0xffdddddd);
            canvas.drawPath(mStar, mPaint);
        }
    }
}
