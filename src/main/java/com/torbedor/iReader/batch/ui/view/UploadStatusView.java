/*
 * Draws one filled circle whose colour follows the upload state set through setState, which stores
 * the state and invalidates the view so that onDraw picks the colour again on the next pass.
 */
package com.torbedor.iReader.batch.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.torbedor.iReader.local.fileindex.FileIndexItem;
import com.vellelor.iReader.shiguang.R;

/** An upload's status mark: a dot in the status's colour (waiting, sending, done, failed). */
public class UploadStatusView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mState;

    public UploadStatusView(Context context) {
        super(context);
    }

    public UploadStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getState() {
        return mState;
    }

    public void setState(int state) {
        mState = state;
        // Without invalidate the old colour would stay on screen until something else redraws the
        // view.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int color;
        switch (mState) {
            case FileIndexItem.UPLOAD_DONE:
                color = R.color.wifi_send_done;
                break;
            case FileIndexItem.UPLOAD_FAIL:
                color = R.color.wifi_send_fail;
                break;
            case FileIndexItem.UPLOAD_SENDING:
                color = R.color.wifi_send_sending;
                break;
            // Any state other than done, fail or sending, including the initial 0, draws in the
            // waiting colour; color holds a resource id, resolved to a real colour below.
            default:
                color = R.color.wifi_send_wait;
                break;
        }
        mPaint.setColor(getResources().getColor(color));
        // The radius is a third of the shorter side, so a 60x30 view gets a circle of radius 10
        // centred at (30, 15).
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 3f, mPaint);
    }
}
