/*
 * Fills its whole canvas with one colour. If the logo bitmap is present and not recycled, it is
 * drawn at its own pixel size, centred in the bounds.
 */
package com.torbedor.iReader.ui.view.themeDetail;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/** A placeholder: a plain colour with the logo in its middle. */
public class LogoDrawable extends Drawable {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final int mColor;
    private final Bitmap mLogo;

    public LogoDrawable(int color, Bitmap logo) {
        mColor = color;
        mLogo = logo;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        canvas.drawColor(mColor);
        if (mLogo != null && !mLogo.isRecycled()) {
            // Offsets by half the bitmap's size: bounds from 0 to 400 wide and a 100px logo put
            // its left edge at 150.
            canvas.drawBitmap(mLogo, b.exactCenterX() - mLogo.getWidth() / 2f, b.exactCenterY() - mLogo.getHeight() / 2f, mPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha and the colour filter affect only the logo, since drawColor does not use mPaint.
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}
