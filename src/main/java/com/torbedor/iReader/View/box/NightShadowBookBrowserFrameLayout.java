package com.torbedor.iReader.View.box;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.torbedor.iReader.read.Config.ConfigMgr;

/**
 * The reader's page frame. In the night mode, while the read-end ad shows (setNeedShadow), it
 * dims the ad's strip at the bottom (setAdHeight) so that it doesn't glare over the dark page.
 * With the eye protection on, a warm filter lies over the whole page.
 */
public class NightShadowBookBrowserFrameLayout extends FrameLayout {
    /** The eye protection's warm filter (a translucent amber). */
    private static final int EYE_FILTER = 0x33ff9900;
    private final Paint mShadowPaint = new Paint();
    private boolean mNeedShadow;
    private int mAdHeight;

    public NightShadowBookBrowserFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Half-transparent black for the ad strip's shade.
        mShadowPaint.setColor(0x80000000);
    }

    public void setNeedShadow(boolean needShadow) {
        // Redraws only on a real change.
        if (mNeedShadow != needShadow) {
            mNeedShadow = needShadow;
            invalidate();
        }
    }

    public void setAdHeight(int height) {
        mAdHeight = height;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The children are drawn first, so the shade and the filter lie over them.
        super.dispatchDraw(canvas);
        if (mNeedShadow && mAdHeight > 0 && ConfigMgr.getInstance().getReadConfig().isNightMode()) {
            // The strip runs up from the bottom by mAdHeight; zero draws nothing. Both configs are
            // read on every draw, so a mode switch shows at the next redraw.
            canvas.drawRect(0, getHeight() - mAdHeight, getWidth(), getHeight(), mShadowPaint);
        }
        if (ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
            canvas.drawColor(EYE_FILTER);
        }
    }
}
