/*
 * Draws a pill-shaped download button whose label and fill follow a download's state. setDownload
 * stores the status, the fraction done and the in-use flag, picks the label and requests a redraw.
 * onDraw then paints the rounded background, a progress fill clipped to that fraction, and the
 * text on top. The in-use flag takes precedence over every status and disables the button.
 */
package com.torbedor.iReader.fileDownload.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.vellelor.iReader.shiguang.R;

import java.util.Locale;

/**
 * A round button for a file's download: "download", the progress while it runs (the part done
 * filled), "continue", "retry", "apply" when done, and "in use" for the file in use.
 */
public class UIDownloadRoundTextView extends TextView {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private int mStatus;
    private double mProgress;
    private boolean mUsing;

    public UIDownloadRoundTextView(Context context) {
        this(context, null);
    }

    public UIDownloadRoundTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public int getStatus() {
        return mStatus;
    }

    public double getProgress() {
        return mProgress;
    }

    /** Shows the download's state: its status, the part done (0 to 1) with its text, and whether it is in use. */
    public void setDownload(int status, double progress, String progressTxt, boolean using) {
        mStatus = status;
        mProgress = progress;
        mUsing = using;
        String text;
        // In use is checked first, so a file in use reads as in use even when its status is
        // finished.
        if (using) {
            text = getContext().getString(R.string.theme_download_using);
        } else if (status == DOWNLOAD_INFO.STATUS_FINISH) {
            text = getContext().getString(R.string.theme_download_apply);
        } else if (status == DOWNLOAD_INFO.STATUS_RUNNING) {
            // Progress 0.456 shows "45%" because the cast truncates rather than rounds. A
            // non-empty progressTxt follows after two spaces.
            text = String.format(Locale.US, "%d%%", (int) (progress * 100))
                    + (progressTxt == null || progressTxt.isEmpty() ? "" : "  " + progressTxt);
        } else if (status == DOWNLOAD_INFO.STATUS_PAUSE) {
            text = getContext().getString(R.string.theme_download_continue);
        } else if (status == DOWNLOAD_INFO.STATUS_FAIL) {
            text = getContext().getString(R.string.theme_download_retry);
        } else {
            text = getContext().getString(R.string.theme_download_start);
        }
        setEnabled(!using);
        setText(text);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A radius of half the height makes both ends semicircles. The rectangle is inset by one
        // pixel on each side.
        float r = getHeight() / 2f;
        mRect.set(1, 1, getWidth() - 1, getHeight() - 1);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(getResources().getColor(mUsing ? R.color.theme_download_using : R.color.theme_download_bg));
        canvas.drawRoundRect(mRect, r, r, mPaint);
        if (mStatus == DOWNLOAD_INFO.STATUS_RUNNING || mStatus == DOWNLOAD_INFO.STATUS_PAUSE) {
            mPaint.setColor(getResources().getColor(R.color.theme_download_progress));
            canvas.save();
            // Paused downloads keep their partial fill. The clip width is the view's width times
            // mProgress, so 0.25 on a 200-pixel view fills the left 50 pixels of the same rounded
            // shape.
            canvas.clipRect(0, 0, (float) (getWidth() * mProgress), getHeight());
            canvas.drawRoundRect(mRect, r, r, mPaint);
            canvas.restore();
        }
        // The text is drawn last so it stays above both fills.
        super.onDraw(canvas);
    }
}
