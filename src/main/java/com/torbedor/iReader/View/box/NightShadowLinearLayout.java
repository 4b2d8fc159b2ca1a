/*
 * onDraw paints the rounded background, the children draw next, and dispatchDraw then lays the
 * night shade over the same rounded rectangle so that the shade also covers the children. mRect is
 * filled in onDraw and reused by dispatchDraw.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.torbedor.iReader.read.Config.ConfigMgr;
import com.vellelor.iReader.shiguang.R;

/** A LinearLayout on a rounded background (corner radii rx, ry), under a dark shade in the night mode. */
public class NightShadowLinearLayout extends LinearLayout {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private float mRx;
    private float mRy;

    public NightShadowLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without this a LinearLayout skips onDraw, and the rounded background would never be
        // painted.
        setWillNotDraw(false);
    }

    public void setRxRy(float rx, float ry) {
        mRx = rx;
        mRy = ry;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mRect.set(0, 0, getWidth(), getHeight());
        mPaint.setColor(getResources().getColor(R.color.cartoon_menu_bg));
        canvas.drawRoundRect(mRect, mRx, mRy, mPaint);
        super.onDraw(canvas);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            mPaint.setColor(getResources().getColor(R.color.cartoon_night_shadow));
            // This uses the bounds that onDraw set earlier in the same drawing pass.
            canvas.drawRoundRect(mRect, mRx, mRy, mPaint);
        }
    }
}
