/*
 * Draws the image clipped to a circle at the centre, then draws a frame bitmap stretched over the
 * whole view. setFrame stores the frame address, drops the old bitmap and asks VolleyLoader for
 * the new one. The reply is kept only if that address is still current, so a late reply for an
 * earlier frame is ignored. onDraw shrinks the circle whenever a frame bitmap is present.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;

/** A user's avatar: its picture cut to a circle, with the frame that the user wears drawn around it. */
public class AnimateCircleImageView extends ImageView {
    private final Path mClip = new Path();
    /**
     * Address of the frame last asked for, which the load callback compares against.
     */
    private String mFrameUrl;
    /**
     * Loaded frame bitmap; it is null while no frame is set or the frame is still loading.
     */
    private Bitmap mFrame;

    public AnimateCircleImageView(Context context) {
        super(context);
    }

    public AnimateCircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The frame's picture, loaded from its address; null or empty for none. */
    public void setFrame(final String frameUrl) {
        mFrameUrl = frameUrl;
        // The old frame is dropped at once, so it is not drawn while the new one loads.
        mFrame = null;
        invalidate();
        if (TextUtils.isEmpty(frameUrl)) {
            return;
        }
        // The second argument is a path that PATH.getUsrHeadPicPath derives from the same address.
        VolleyLoader.getInstance().get(frameUrl, PATH.getUsrHeadPicPath(frameUrl), new ImageListener() {
            @Override
            public void onResponse(ImageContainer response, boolean isImmediate) {
                // Only the reply for the address still set is used, so requests that finish late
                // cannot bring back an old frame.
                if (frameUrl.equals(mFrameUrl)) {
                    mFrame = response.mBitmap;
                    // Uses postInvalidate, which works from any thread, rather than invalidate,
                    // which needs the UI thread.
                    postInvalidate();
                }
            }

            @Override
            public void onErrorResponse(ErrorVolley error) {
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        // With a frame, the picture sits inside it, a sixth smaller.
        float r = Math.min(w, h) / 2f * (mFrame == null ? 1f : 5f / 6f);
        // For example, a 120 by 96 view gets radius 48, or 40 with a frame; the path is rebuilt on
        // every draw.
        mClip.reset();
        mClip.addCircle(w / 2f, h / 2f, r, Path.Direction.CW);
        // Saving and restoring limits the clip to the picture, so the frame drawn afterwards is
        // not cut.
        canvas.save();
        canvas.clipPath(mClip);
        super.onDraw(canvas);
        canvas.restore();
        if (mFrame != null) {
            // The frame is stretched to fill the view, whatever its own size.
            canvas.drawBitmap(mFrame, null, new Rect(0, 0, w, h), null);
        }
    }
}
