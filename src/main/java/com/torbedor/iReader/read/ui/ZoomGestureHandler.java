/*
 * Decodes a picture from a file path, or failing that from the layout engine's resource stream,
 * and shows it in a full-frame PinchImageView that starts at the picture's place on the page.
 * Touches given to handleTouch go to that view while it shows. The view's own dismiss leads to
 * dismiss here, which removes the view and tells the caller's listener. The listener's other
 * events are passed straight on.
 */
package com.torbedor.iReader.read.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.ui.extension.view.PinchImageView;

import java.io.InputStream;

/**
 * A picture of the page opened large over the reader (PinchImageView): made from the picture's file
 * or the open book's resource, it takes the page's touches while it shows.
 */
public class ZoomGestureHandler {
    private final Activity mActivity;
    private final ViewGroup mFrame;
    private final Rect mLocation;
    private final PinchImageView.onImageViewStateChangeListener mListener;
    private PinchImageView mView;
    private boolean mActive = true;

    public ZoomGestureHandler(Activity activity, ViewGroup frame, Rect location, PinchImageView.onImageViewStateChangeListener listener) {
        mActivity = activity;
        mFrame = frame;
        mLocation = location;
        mListener = listener;
    }

    /** Opens the picture at path (desc: its caption); slidable: more pictures follow (one shows here). */
    public void show(LayoutCore core, String path, String desc, boolean slidable, boolean animate) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        // A path that is not a readable image file is tried as a resource of the open book; a null
        // stream or any failure leaves no bitmap, and nothing is shown.
        if (bitmap == null && core != null) {
            try (InputStream in = core.createResStream(path)) {
                bitmap = in == null ? null : BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                bitmap = null;
            }
        }
        if (bitmap == null) {
            return;
        }
        mView = new PinchImageView(mActivity);
        mView.setBackgroundColor(Color.BLACK);
        mView.setImageBitmap(bitmap);
        mView.setImageViewRect(mLocation);
        mView.setStartingPosition(mLocation.centerX(), mLocation.centerY());
        mView.setisHasOpenAnim(true);
        mView.setisNeedAnimationOnShow(animate);
        // The starting scale fits the picture's width to the page rectangle: a 540-pixel-wide
        // place and a 1080-pixel-wide picture give 0.5. The floor of 0.01 keeps the scale above
        // zero.
        mView.setInitalScale(Math.max(0.01f, (float) mLocation.width() / bitmap.getWidth()));
        mView.setonImageViewStateChangeListener(new PinchImageView.onImageViewStateChangeListener() {
            @Override
            public void onImageViewShow() {
                mListener.onImageViewShow();
            }

            @Override
            public void onImageViewDismiss() {
                dismiss();
            }

            @Override
            public void onShareShow() {
                mListener.onShareShow();
            }

            @Override
            public void onShareHide() {
                mListener.onShareHide();
            }
        });
        mFrame.addView(mView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public boolean isShowing() {
        return mView != null && mView.getVisibility() == View.VISIBLE;
    }

    public boolean isZooming() {
        // True only while the view is showing and its adjusted scale is above the scale it started
        // at.
        return isShowing() && mView.mScaleAdjust > mView.mStartingScale;
    }

    /** Two fingers are on the picture. */
    public boolean isPinching() {
        // mActive starts true and changes only through setActive, so this is true whenever the
        // picture shows, unless the caller has turned it off.
        return isShowing() && mActive;
    }

    public void setActive(boolean active) {
        mActive = active;
    }

    public boolean handleTouch(View v, MotionEvent event) {
        return isShowing() && mView.onTouchEvent(event);
    }

    public void dismiss() {
        if (mView != null) {
            mFrame.removeView(mView);
            mView = null;
            mListener.onImageViewDismiss();
        }
    }
}
