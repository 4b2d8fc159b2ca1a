package com.torbedor.iReader.guide;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.torbedor.iReader.read.Core.Class.TwoPointF;
import com.torbedor.iReader.tools.Util;

/**
 * The highlight menu's panel: draws a small arrow on its edge that points at the selected text,
 * above the panel when the panel is below the selection and below it when the panel is above.
 */
public class DictHighlightLinearLayout extends LinearLayout {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private TwoPointF mTwoPointF;
    private int mParamsLeft;
    /** 0: the panel is above the selection, 1: below, 2: in the middle (no arrow). */
    private int mPosition;

    public DictHighlightLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void setTwoPointF(TwoPointF twoPointF) {
        mTwoPointF = twoPointF;
        invalidate();
    }

    /** The panel's left edge on the screen, to place the arrow under the selection's middle. */
    public void setParamsLeft(int left) {
        mParamsLeft = left;
        invalidate();
    }

    public void setPosition(int position) {
        mPosition = position;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the children, so the arrow lies on top of them.
        super.dispatchDraw(canvas);
        if (mTwoPointF == null || mTwoPointF.mPoint1 == null || mTwoPointF.mPoint2 == null || mPosition == 2) {
            return;
        }
        int half = Util.dipToPixel(getContext(), 6);
        // The middle of the selection's two points, moved into the panel's coordinates by
        // subtracting its left edge.
        float x = (mTwoPointF.mPoint1.x + mTwoPointF.mPoint2.x) / 2 - mParamsLeft;
        // Clamped so the whole arrow (6 dp each side) stays inside the panel; a selection beyond
        // the panel puts the arrow at its edge.
        x = Math.max(half, Math.min(getWidth() - half, x));
        // For position 0 the triangle's point is on the bottom edge and its base 6 dp inside;
        // otherwise the point is on the top edge.
        float edge = mPosition == 0 ? getHeight() : 0;
        float tip = mPosition == 0 ? getHeight() - half : half;
        mPath.reset();
        mPath.moveTo(x - half, tip);
        mPath.lineTo(x + half, tip);
        mPath.lineTo(x, edge);
        mPath.close();
        mPaint.setColor(0xFFFFFFFF);
        canvas.drawPath(mPath, mPaint);
    }
}
