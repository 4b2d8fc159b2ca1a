/*
 * Draws a fixed-colour three-quarter arc, 40dp across and 4dp thick, at the centre of the layout,
 * and spins it one full turn per second while started. Each animator update stores the start angle
 * and invalidates, and onDraw draws from that angle. stop cancels the animator and leaves the arc
 * at its last angle.
 */
package com.torbedor.iReader.ui.animation;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

/** A loading page: an arc turning in its middle while started. */
public class LoadingLayout extends FrameLayout {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private final ValueAnimator mAnimator = ValueAnimator.ofFloat(0, 360);
    private float mAngle;

    public LoadingLayout(Context context) {
        super(context);
        // A FrameLayout skips onDraw by default, so without this call the arc would never show.
        setWillNotDraw(false);
        mPaint.setStyle(Paint.Style.STROKE);
        // Stroke of 4dp converted to pixels, for example 8 pixels at density 2.
        mPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        mPaint.setColor(0xFFE8554D);
        mAnimator.setDuration(1000);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The angle goes from 0 to 360 each second, and onDraw uses it as the arc's start.
                mAngle = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
    }

    public void start() {
        mAnimator.start();
    }

    public void stop() {
        mAnimator.cancel();
    }

    public boolean isRunning() {
        return mAnimator.isRunning();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Radius of 20dp. For example, a 200 by 100 view at density 1 gets left 80, top 30, right
        // 120 and bottom 70.
        float r = 20 * getResources().getDisplayMetrics().density;
        mRect.set(getWidth() / 2f - r, getHeight() / 2f - r, getWidth() / 2f + r, getHeight() / 2f + r);
        // Sweeps 270 degrees from the current angle, with the ends not joined to the centre.
        canvas.drawArc(mRect, mAngle, 270, false, mPaint);
    }
}
