package com.torbedor.iReader.read.HighLine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.read.Core.Class.TwoPointF;

/**
 * The selection's two handles over the page. A handle dragged moves its end of the selection in the
 * engine (the engine's own touch path, which also redraws the selection).
 */
public class ViewHighLight extends View {
    private final LayoutCore mCore;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private TwoPointF mPoints;
    private final float mRadius;

    public ViewHighLight(Context context, Handler handler, HighLighter highLighter, LayoutCore core, boolean showHandles,
            int width, int height) {
        super(context);
        mCore = core;
        // An 8 dp handle radius.
        mRadius = 8 * context.getResources().getDisplayMetrics().density;
        mPaint.setColor(0xFF42A9F1);
    }

    /** The selection's ends (its first line's top-left and last line's bottom-right). */
    public void setPoints(TwoPointF points, int mode) {
        mPoints = points;
        invalidate();
    }

    public boolean isShowing() {
        // Showing means attached, visible and given the selection's ends.
        return getParent() != null && getVisibility() == VISIBLE && mPoints != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mCore == null) {
            return false;
        }
        // Touches go straight to the engine with truncated coordinates and the masked action; its
        // answer decides whether the touch is consumed.
        return mCore.onTouchEventBeforeGST((int) event.getX(), (int) event.getY(), 0, 0, event.getActionMasked());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until both ends are set.
        if (mPoints == null || mPoints.mPoint1 == null || mPoints.mPoint2 == null) {
            return;
        }
        PointF a = mPoints.mPoint1;
        PointF b = mPoints.mPoint2;
        // The start handle sits just above its point and the end handle just below it, each a
        // radius away.
        canvas.drawCircle(a.x, a.y - mRadius, mRadius, mPaint);
        canvas.drawCircle(b.x, b.y + mRadius, mRadius, mPaint);
    }
}
