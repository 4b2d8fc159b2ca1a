/*
 * Paints a header with a full-size background and a centred row of book covers below the status
 * bar. Callers fill five drawable slots and may tag each one, reading the tags back with
 * getDrawableTag. setBookCount and reset redraw at once, but setDrawable does not, so a new
 * drawable shows only on the next draw. onDraw lays out mBookCount covers of fixed width and 4:3
 * height, and paints a placeholder rectangle for any empty slot.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.torbedor.iReader.tools.Util;
import com.vellelor.iReader.shiguang.R;

/**
 * The book list's head: up to four covers side by side (slots 0-3, a plain cover for each book
 * without one) over a background (slot 4, the blurred first cover, else the head's colour). Each
 * slot keeps a tag, the cover it waits for.
 */
public class ViewHeadDetail extends View {
    public final float defaultHeight;
    /**
     * Slots 0-3 hold covers in row order and slot 4 holds the background; mTags uses the same
     * indices.
     */
    private final Drawable[] mDrawables = new Drawable[5];
    private final Object[] mTags = new Object[5];
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mBookCount = 4;
    private int mStatusBarHeight;

    public ViewHeadDetail(Context context, AttributeSet attrs) {
        super(context, attrs);
        defaultHeight = Util.dipToPixel2(context, 200);
    }

    public void reset() {
        for (int i = 0; i < mDrawables.length; i++) {
            mDrawables[i] = null;
            mTags[i] = null;
        }
        mBookCount = 4;
        invalidate();
    }

    public void setBookCount(int count) {
        mBookCount = count;
        invalidate();
    }

    public void setDrawable(int slot, Drawable drawable) {
        mDrawables[slot] = drawable;
    }

    public void setDrawableTag(int slot, Object tag) {
        mTags[slot] = tag;
    }

    public Object getDrawableTag(int slot) {
        return mTags[slot];
    }

    public void setStatusBarHeight(int height) {
        mStatusBarHeight = height;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mDrawables[4] != null) {
            mDrawables[4].setBounds(0, 0, getWidth(), getHeight());
            mDrawables[4].draw(canvas);
        } else {
            canvas.drawColor(getResources().getColor(R.color.booklist_head_bg));
        }
        int coverW = Util.dipToPixel2(getContext(), 60);
        int coverH = coverW * 4 / 3;
        int gap = Util.dipToPixel2(getContext(), 10);
        // Centres the row: width 1080, coverW 180, gap 30 and four books give (1080 - 720 - 90) /
        // 2 = 135 for the first cover's left edge.
        int left = (getWidth() - mBookCount * coverW - (mBookCount - 1) * gap) / 2;
        // Centres the covers in the height left under the status bar: height 600, status bar 60
        // and coverH 240 give 60 + 150 = 210.
        int top = mStatusBarHeight + (getHeight() - mStatusBarHeight - coverH) / 2;
        for (int i = 0; i < mBookCount; i++) {
            int x = left + i * (coverW + gap);
            if (mDrawables[i] != null) {
                mDrawables[i].setBounds(x, top, x + coverW, top + coverH);
                mDrawables[i].draw(canvas);
            } else {
                mPaint.setColor(getResources().getColor(R.color.booklist_cover_placeholder));
                canvas.drawRect(x, top, x + coverW, top + coverH, mPaint);
            }
        }
    }
}
