/*
 * Draws a book cover. When a bitmap was given, it stretches that bitmap over the bounds. Otherwise
 * it fills the bounds with a fixed blue-grey and prints up to the first four characters of the
 * name in white. Only this fallback uses the shared paint, so alpha and colour filter set on the
 * drawable reach only the fallback.
 */
package com.torbedor.iReader.ui.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

/** A book's cover: its picture when it has one, else a plain coloured cover with the book's name on it. */
public class DrawableCover extends Drawable {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String mName;
    /**
     * Null when no bitmap was given; draw then takes the fallback path.
     */
    private BitmapDrawable mCover;

    public DrawableCover(String name, Bitmap cover) {
        mName = name;
        if (cover != null) {
            mCover = new BitmapDrawable(cover);
        }
    }

    /** A cover drawn from cover, or from defaultCover while it has none; bookType (-1 for none) marks no badge here. */
    public DrawableCover(android.content.Context context, String name, Bitmap cover, Bitmap defaultCover, int bookType) {
        // The given cover wins. The default is used only when cover is null, and if both are null
        // the fallback cover is drawn.
        this(name, cover != null ? cover : defaultCover);
    }

    public BitmapDrawable getCoverDrawable() {
        return mCover;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        if (mCover != null) {
            // Bounds are copied onto the bitmap drawable on every draw, so bounds changes reach it
            // without an onBoundsChange override.
            mCover.setBounds(b);
            mCover.draw(canvas);
            return;
        }
        mPaint.setColor(Color.rgb(0x8a, 0xa6, 0xc1));
        canvas.drawRect(b, mPaint);
        if (!TextUtils.isEmpty(mName)) {
            mPaint.setColor(Color.WHITE);
            // Text size is a sixth of the width: a 120 px wide cover gets 20 px text, centred
            // horizontally with its baseline a third of the way down.
            mPaint.setTextSize(b.width() / 6f);
            mPaint.setTextAlign(Paint.Align.CENTER);
            // Names longer than four characters are cut to their first four; shorter ones are
            // drawn whole.
            String text = mName.length() > 4 ? mName.substring(0, 4) : mName;
            canvas.drawText(text, b.exactCenterX(), b.top + b.height() / 3f, mPaint);
        }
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
        return PixelFormat.OPAQUE;
    }
}
