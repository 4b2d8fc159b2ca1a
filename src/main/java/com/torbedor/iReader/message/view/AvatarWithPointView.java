/*
 * Lets ImageView draw the image, then draws a filled red circle in the top-right corner over it
 * while the point flag is set.
 */
package com.torbedor.iReader.message.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.ImageView;

/** A message's avatar with a red point at its corner while the message is unread. */
public class AvatarWithPointView extends ImageView {

    private final Paint mPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mShowPoint;

    public AvatarWithPointView(Context context) {
        super(context);
        mPointPaint.setColor(0xFFE8554D);
        setScaleType(ScaleType.CENTER_CROP);
    }

    public void setShowPoint(boolean show) {
        mShowPoint = show;
        // Redraws at once, so the point appears or disappears as soon as the flag changes.
        invalidate();
    }

    public boolean isShowPoint() {
        return mShowPoint;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mShowPoint) {
            // The radius is an eighth of the width and the centre is one radius in from the right
            // and top edges, so the circle touches both. Example: a 64-px view gets radius 8
            // centred at (56, 8).
            float r = getWidth() / 8f;
            canvas.drawCircle(getWidth() - r, r, r, mPointPaint);
        }
    }
}
