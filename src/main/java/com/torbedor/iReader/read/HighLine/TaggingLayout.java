package com.torbedor.iReader.read.HighLine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.FrameLayout;

/**
 * The bubble of a footnote (tagging) popup: a rounded box with a triangle that points at the marked
 * text, below the box (the popup above the text) or above it. The triangle's room is kept free of
 * the content.
 */
public class TaggingLayout extends FrameLayout {
    private static final int BUBBLE_COLOR = 0xF0333333;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final RectF mBox = new RectF();
    private final int mTriangleWidth;
    private final int mTriangleHeight;
    private final float mRadius;
    private int mTriangleX;
    private boolean mTriangleDown = true;

    public TaggingLayout(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        // 16 x 8 dp, truncated to pixels; at density 2 that is 32 x 16 px.
        mTriangleWidth = (int) (16 * density);
        mTriangleHeight = (int) (8 * density);
        mRadius = 4 * density;
        mPaint.setColor(BUBBLE_COLOR);
        // FrameLayout skips onDraw by default; without this the bubble is never drawn.
        setWillNotDraw(false);
    }

    public int getTriangleWidth() {
        return mTriangleWidth;
    }

    public int getTriangleHeight() {
        return mTriangleHeight;
    }

    /** Places the triangle at x (its left edge, from the popup's left), under the box when down, else over it. */
    public void setTriangle(int x, boolean down) {
        mTriangleX = x;
        mTriangleDown = down;
        invalidate();
    }

    /** The padding round the content, with the triangle's room added on its side. */
    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // The triangle's side is read when this runs, so call setTriangle first; setTriangle alone
        // does not re-pad. Down (the default) adds the room to the bottom.
        super.setPadding(left, top + (mTriangleDown ? 0 : mTriangleHeight), right, bottom + (mTriangleDown ? mTriangleHeight : 0));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        // The box leaves the triangle's height free on its side: down, it ends at h -
        // mTriangleHeight.
        mBox.set(0, mTriangleDown ? 0 : mTriangleHeight, w, mTriangleDown ? h - mTriangleHeight : h);
        canvas.drawRoundRect(mBox, mRadius, mRadius, mPaint);
        // The triangle is kept inside the width: with w = 100 and a width of 16, x stays within
        // 0..84. A box narrower than the triangle puts it at 0.
        int x = Math.max(0, Math.min(mTriangleX, w - mTriangleWidth));
        mPath.reset();
        if (mTriangleDown) {
            mPath.moveTo(x, mBox.bottom);
            mPath.lineTo(x + mTriangleWidth / 2f, h);
            mPath.lineTo(x + mTriangleWidth, mBox.bottom);
        } else {
            mPath.moveTo(x, mBox.top);
            mPath.lineTo(x + mTriangleWidth / 2f, 0);
            mPath.lineTo(x + mTriangleWidth, mBox.top);
        }
        mPath.close();
        canvas.drawPath(mPath, mPaint);
    }
}
