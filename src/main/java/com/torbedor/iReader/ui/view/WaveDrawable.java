/*
 * Fills its bounds with one colour down to a band at the bottom, where two sine waves form the
 * lower edge. The back wave is half-transparent and a quarter period ahead; the full-colour front
 * wave is drawn over it. startWave stamps a start time and schedules run every 32 ms through the
 * drawable callback; each run invalidates, and draw turns the elapsed time into a phase that
 * repeats every four seconds. Running stops on setVisible(false), or when run finds the drawable
 * hidden or without a callback. startWave must then be called again to resume.
 */
package com.torbedor.iReader.ui.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * A header background in one colour whose lower edge is two waves; startWave makes them roll
 * while the drawable is visible.
 */
public class WaveDrawable extends Drawable implements Runnable {

    /**
     * 32 ms between frames is about 31 redraws a second.
     */
    private static final long FRAME_MS = 32;
    private static final long PERIOD_MS = 4000;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBackWavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private boolean mRunning;
    private long mStartTime;

    public WaveDrawable(int color) {
        mPaint.setColor(color);
        // Same hue with half the alpha: an opaque colour gives the back wave alpha 127.
        mBackWavePaint.setColor(Color.argb(Color.alpha(color) / 2, Color.red(color), Color.green(color), Color.blue(color)));
    }

    public void startWave() {
        // The guard keeps repeated calls from starting a second run chain or resetting the phase.
        if (!mRunning) {
            mRunning = true;
            mStartTime = SystemClock.uptimeMillis();
            scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_MS);
        }
    }

    private void stopWave() {
        mRunning = false;
        unscheduleSelf(this);
    }

    @Override
    public void run() {
        if (!mRunning) {
            return;
        }
        // With no visible view to redraw, the chain ends here instead of rescheduling.
        if (!isVisible() || getCallback() == null) {
            mRunning = false;
            return;
        }
        invalidateSelf();
        scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_MS);
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        boolean changed = super.setVisible(visible, restart);
        if (!visible) {
            stopWave();
        }
        return changed;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // The wave height is capped by both sides: 600 x 120 bounds give min(10, 20) = 10 px, so
        // the solid fill ends 20 px above the bottom.
        float amplitude = Math.min(b.height() / 12f, b.width() / 30f);
        float waveTop = b.bottom - amplitude * 2;
        canvas.drawRect(b.left, b.top, b.right, waveTop, mPaint);
        // Elapsed time modulo the period gives a fraction in [0, 1): 5000 ms elapsed is phase
        // 0.25. A stopped drawable draws still waves at phase 0.
        float phase = mRunning ? (SystemClock.uptimeMillis() - mStartTime) % PERIOD_MS / (float) PERIOD_MS : 0f;
        drawWave(canvas, b, waveTop, amplitude, phase + 0.25f, mBackWavePaint);
        drawWave(canvas, b, waveTop, amplitude, phase, mPaint);
    }

    private void drawWave(Canvas canvas, Rect b, float top, float amplitude, float phase, Paint paint) {
        mPath.reset();
        mPath.moveTo(b.left, top);
        // The step gives about 60 segments across. The loop runs one step past the right edge, so
        // the curve covers it even when the width is not a multiple of the step.
        float step = Math.max(1f, b.width() / 60f);
        for (float x = b.left; x <= b.right + step; x += step) {
            // One full sine period spans the width; adding the phase moves the wave leftward as
            // the phase grows.
            double angle = 2 * Math.PI * ((x - b.left) / b.width() + phase);
            // y runs from top at the crest to top + 2 * amplitude, the bottom of the bounds, at
            // the trough. The closed path therefore fills between the flat line and the curve.
            mPath.lineTo(x, top + amplitude * (float) (1 + Math.sin(angle)));
        }
        mPath.lineTo(b.right, top);
        mPath.close();
        canvas.drawPath(mPath, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        // Both paints get the filter so the two waves stay alike.
        mBackWavePaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
