/*
 * Draws a fixed 270-degree stroked arc and spins the whole view with a looping rotation animator
 * to make a loading indicator. The animator is built lazily on the first start and then reused.
 * Hiding the view through setVisibility cancels it.
 */
package com.torbedor.iReader.ui.extension.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/** A turning three-quarter arc shown while a list loads. */
public class MaterialProgressBar extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private ObjectAnimator mAnimator;

    public MaterialProgressBar(Context context) {
        this(context, null);
    }

    public MaterialProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        // The stroke is 3 dp wide, so a density-2 screen gets 6 px.
        mPaint.setStrokeWidth(getResources().getDisplayMetrics().density * 3);
        mPaint.setColor(Color.rgb(0xe8, 0x55, 0x4d));
    }

    public void startProgressAnim() {
        if (mAnimator == null) {
            // Animates the view's own rotation property, one turn per second, linear and endless,
            // so onDraw always draws the arc at the same angle.
            mAnimator = ObjectAnimator.ofFloat(this, "rotation", 0, 360);
            mAnimator.setDuration(1000);
            mAnimator.setRepeatCount(ValueAnimator.INFINITE);
            mAnimator.setInterpolator(new LinearInterpolator());
        }
        mAnimator.start();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility != VISIBLE && mAnimator != null) {
            mAnimator.cancel();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = mPaint.getStrokeWidth();
        // Insetting by the stroke width keeps the stroke inside the bounds, because a stroke is
        // centred on the arc's edge.
        mRect.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(mRect, 0, 270, false, mPaint);
    }
}
