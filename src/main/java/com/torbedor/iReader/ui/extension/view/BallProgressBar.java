/*
 * Draws three balls in equal slots across the width. Each ball is scaled between 0.4 and 1 of a
 * maximum radius by how close the animation phase is to its centre. startBallAnimation replaces
 * any animator with one that runs the phase from 0 to 3 every 0.9 seconds, over and over. Stopping
 * cancels and drops it, and detaching from the window stops it as well.
 */
package com.torbedor.iReader.ui.extension.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.torbedor.iReader.theme.loader.ThemeManager;
import com.vellelor.iReader.shiguang.R;

/**
 * A loading indicator: three balls that grow and shrink in turn while the animation runs.
 */
public class BallProgressBar extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator mAnimator;
    /**
     * Phase from 0 to 3; ball i is at full size when the phase is i + 0.5.
     */
    private float mPhase;

    public BallProgressBar(Context context) {
        this(context, null);
    }

    public BallProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(ThemeManager.getInstance().getColor(R.color.theme_red_font_color));
    }

    public void startBallAnimation() {
        // Cancels any earlier animator first, so two never drive the phase at once.
        stopBallAnimation();
        mAnimator = ValueAnimator.ofFloat(0f, 3f);
        mAnimator.setDuration(900);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mPhase = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.start();
    }

    public void stopBallAnimation() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
    }

    public boolean isAnimating() {
        return mAnimator != null;
    }

    @Override
    protected void onDetachedFromWindow() {
        stopBallAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float slot = getWidth() / 3f;
        // For example, a 90 by 40 view has slots 30 wide and a largest radius of 30 / 2 × 0.8 =
        // 12, leaving a gap between balls.
        float maxR = Math.min(slot, getHeight()) / 2f * 0.8f;
        for (int i = 0; i < 3; i++) {
            // The distance wraps around a loop of length 3. At phase 2.9, ball 0 has d = 2.4,
            // wrapped to 0.6, for scale 0.4 + 0.6 × 0.4 = 0.64, and ball 2 has d = 0.4, for scale
            // 0.76.
            float d = Math.abs(mPhase - i - 0.5f);
            float scale = 0.4f + 0.6f * Math.max(0f, 1f - Math.min(d, 3f - d));
            // Each ball sits at the centre of its slot and halfway down the view.
            canvas.drawCircle(slot * i + slot / 2f, getHeight() / 2f, maxR * scale, mPaint);
        }
    }
}
