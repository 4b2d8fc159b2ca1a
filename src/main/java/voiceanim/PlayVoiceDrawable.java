/*
 * Draws three bottom-aligned bars whose heights step every 120 ms while the drawable runs. start
 * sets the flag and redraws; each draw then schedules the next redraw while the flag holds. stop
 * only clears the flag, so the next draw shows the still frame and schedules nothing more.
 */
package voiceanim;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/** The moving bars that mark the book being read aloud. */
public class PlayVoiceDrawable extends Drawable implements Animatable {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mRunning;

    public PlayVoiceDrawable(int color) {
        mPaint.setColor(color);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        int bars = 3;
        // The width is split into five slots (bar, gap, bar, gap, bar). A 50 px wide drawable
        // gives w = 10.
        float w = b.width() / (bars * 2f - 1);
        long t = mRunning ? SystemClock.uptimeMillis() / 120 : 0;
        for (int i = 0; i < bars; i++) {
            // The phase (t + 2i) % 5 maps to 0.4 to 1.0 of the height, in steps of 0.15. When
            // stopped, t is 0 and the bars stand at 0.4, 0.7 and 1.0.
            float h = b.height() * (0.4f + 0.6f * ((t + i * 2) % 5) / 4f);
            float left = b.left + i * 2 * w;
            canvas.drawRect(left, b.bottom - h, left + w, b.bottom, mPaint);
        }
        if (mRunning) {
            scheduleSelf(this::invalidateSelf, SystemClock.uptimeMillis() + 120);
        }
    }

    @Override
    public void start() {
        mRunning = true;
        invalidateSelf();
    }

    @Override
    public void stop() {
        mRunning = false;
    }

    @Override
    public boolean isRunning() {
        return mRunning;
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
