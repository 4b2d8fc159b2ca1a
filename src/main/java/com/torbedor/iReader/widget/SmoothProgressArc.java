/*
 * Draws a circular progress arc whose drawn value eases toward the value it is given. setProgress
 * stores the target and either jumps to it or starts a 300 ms animator from the currently drawn
 * value. Every drawn value passes through onSmoothProgress, which redraws the view and reports the
 * value to the listener. onDraw sweeps clockwise from the top in proportion to that drawn value.
 */
package com.torbedor.iReader.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** The cloud shelf's first loading: an arc that moves smoothly to the progress it is given (0..1). */
public class SmoothProgressArc extends View {

    public interface ProgressChangeListener {
        void onProgressChanged(float smoothProgress);
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private float mProgress;
    /**
     * The value being drawn; mProgress is the target that getProgress returns.
     */
    private float mSmoothProgress;
    private ValueAnimator mAnimator;
    private ProgressChangeListener mListener;

    public SmoothProgressArc(Context context) {
        this(context, null);
    }

    public SmoothProgressArc(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(getResources().getDisplayMetrics().density * 3);
        mPaint.setColor(Color.rgb(0xe8, 0x55, 0x4d));
    }

    public void setProgressChangeListener(ProgressChangeListener listener) {
        mListener = listener;
    }

    public float getProgress() {
        return mProgress;
    }

    public void setProgress(float progress) {
        setProgress(progress, true);
    }

    public void setProgress(float progress, boolean smooth) {
        mProgress = progress;
        if (mAnimator != null) {
            // Any running animation is cancelled first, so a new target starts from the arc's
            // current position instead of two animators competing.
            mAnimator.cancel();
        }
        if (!smooth) {
            // Without smoothing, the arc jumps straight to the target and the listener gets that
            // single value.
            onSmoothProgress(progress);
            return;
        }
        mAnimator = ValueAnimator.ofFloat(mSmoothProgress, progress);
        // For example, going from 0.2 to 0.6 passes through the values in between over 300 ms,
        // each one redrawn and reported.
        mAnimator.setDuration(300);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                onSmoothProgress((Float) animation.getAnimatedValue());
            }
        });
        mAnimator.start();
    }

    private void onSmoothProgress(float value) {
        mSmoothProgress = value;
        invalidate();
        if (mListener != null) {
            mListener.onProgressChanged(value);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The oval is inset by the stroke width because a stroke is centred on its path; without
        // the inset, half of the stroke would be cut off at the view's edges.
        float inset = mPaint.getStrokeWidth();
        mRect.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // The arc starts at -90 degrees (the top) and sweeps clockwise; for example, 0.25 sweeps
        // 90 degrees, from the top to the right.
        canvas.drawArc(mRect, -90, 360 * mSmoothProgress, false, mPaint);
    }
}
