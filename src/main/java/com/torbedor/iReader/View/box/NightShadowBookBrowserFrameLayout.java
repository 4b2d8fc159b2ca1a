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
 */
public class NightShadowBookBrowserFrameLayout extends FrameLayout {
    private final Paint mShadowPaint = new Paint();
    private boolean mNeedShadow;
    private int mAdHeight;

    public NightShadowBookBrowserFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mShadowPaint.setColor(0x80000000);
    }

    public void setNeedShadow(boolean needShadow) {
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
        super.dispatchDraw(canvas);
        if (mNeedShadow && mAdHeight > 0 && ConfigMgr.getInstance().getReadConfig().isNightMode()) {
            canvas.drawRect(0, getHeight() - mAdHeight, getWidth(), getHeight(), mShadowPaint);
        }
    }
}
