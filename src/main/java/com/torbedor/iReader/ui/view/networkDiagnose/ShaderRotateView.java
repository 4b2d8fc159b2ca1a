/*
 * Draws a stroked ring plus either a rotating sweep gradient or a filled centre dot. startRotate
 * runs an endless 0 to 360 degree animator whose updates store the angle and redraw. stopRotate
 * cancels it through release and sets the result colour. mRotating chooses what onDraw paints, and
 * mColor, reread from ThemeManager at each start or stop, colours both the ring and the fill.
 */
package com.torbedor.iReader.ui.view.networkDiagnose;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.torbedor.iReader.theme.loader.ThemeManager;
import com.vellelor.iReader.shiguang.R;

/**
 * The radar of the network diagnosis: a sweep turning while checking; when it stops the circle
 * shows the outcome's colour (normal or abnormal).
 */
public class ShaderRotateView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRing = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator mAnimator;
    private float mAngle;
    private int mColor;
    private boolean mRotating;

    public ShaderRotateView(Context context) {
        this(context, null);
    }

    public ShaderRotateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mColor = ThemeManager.getInstance().getColor(R.color.colorOther4);
        mRing.setStyle(Paint.Style.STROKE);
        // A 3dp stroke in pixels; onDraw subtracts it from the radius so the ring stays inside the
        // view.
        mRing.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public boolean isRotating() {
        return mRotating;
    }

    public void startRotate() {
        // Cancels any running animator first, so repeated starts never stack two animators.
        release();
        mColor = ThemeManager.getInstance().getColor(R.color.colorOther4);
        mRotating = true;
        mAnimator = ValueAnimator.ofFloat(0f, 360f);
        // One full turn every 1500 ms at constant speed, repeated until release cancels it.
        mAnimator.setDuration(1500);
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mAngle = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.start();
    }

    public void stopRotate(boolean normal) {
        release();
        mColor = ThemeManager.getInstance().getColor(normal ? R.color.colorOther4 : R.color.color_common_text_accent);
        invalidate();
    }

    public void release() {
        mRotating = false;
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The radius fits the smaller half-dimension: a 200 by 100 view gives 50 minus the stroke
        // width. Tiny views draw nothing.
        float r = Math.min(cx, cy) - mRing.getStrokeWidth();
        if (r <= 0) {
            return;
        }
        mRing.setColor(mColor);
        canvas.drawCircle(cx, cy, r, mRing);
        if (mRotating) {
            // A new gradient on each frame, running from transparent to mColor around the centre;
            // rotating the canvas by mAngle turns it.
            mPaint.setShader(new SweepGradient(cx, cy, Color.TRANSPARENT, mColor));
            canvas.save();
            canvas.rotate(mAngle, cx, cy);
            canvas.drawCircle(cx, cy, r, mPaint);
            canvas.restore();
        } else {
            mPaint.setShader(null);
            mPaint.setColor(mColor);
            // Once stopped, a solid dot a third of the ring's radius.
            canvas.drawCircle(cx, cy, r / 3, mPaint);
        }
    }
}
