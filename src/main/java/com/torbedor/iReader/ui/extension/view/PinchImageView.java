/*
 * Draws the bitmap through an image matrix built from two pieces of state: a scale clamped between
 * the starting scale and MAX_SCALE, and a translation. At the starting scale the picture is pinned
 * to its page rectangle's top-left corner and the frame is drawn into that rectangle. Above it,
 * drags move the translation and the frame is not drawn. Touches reach the tap and drag detector
 * only while no pinch is in progress. The flags and the starting position must be set before the
 * view is attached, because onAttachedToWindow reads them once.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * A picture of the book shown large: it opens from its place on the page (its rectangle), zooms
 * with two fingers (from the starting scale up to four times), moves when zoomed, a tap shows or
 * hides the share bar, and a tap at the starting scale (or dismiss) closes it.
 */
public class PinchImageView extends ImageView {

    public interface onImageViewStateChangeListener {
        void onImageViewShow();

        void onImageViewDismiss();

        void onShareShow();

        void onShareHide();
    }

    private static final float MAX_SCALE = 4f;

    /** The scale now, and the one it opened at (fitting the picture to the screen's width). */
    public float mScaleAdjust = 1f;
    public float mStartingScale = 1f;

    private final Matrix mMatrix = new Matrix();
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;
    private onImageViewStateChangeListener mListener;
    private Rect mImageRect;
    private Bitmap mFrame;
    private float mStartX;
    private float mStartY;
    private boolean mHasOpenAnim;
    private boolean mAnimateOnShow;
    private boolean mShareShown;
    private float mTranslateX;
    private float mTranslateY;

    public PinchImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Each pinch step multiplies the scale, then clamps it: at starting scale 1.5 and
                // scale 3.5, a factor of 1.5 gives 5.25, cut to 4; a factor of 0.2 gives 0.7,
                // raised to 1.5.
                mScaleAdjust = Math.max(mStartingScale, Math.min(MAX_SCALE, mScaleAdjust * detector.getScaleFactor()));
                applyMatrix();
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // The clamp keeps the scale from going below the starting scale, so this test is
                // true exactly when the picture is unzoomed.
                if (mScaleAdjust <= mStartingScale) {
                    dismiss();
                } else {
                    mShareShown = !mShareShown;
                    if (mListener != null) {
                        if (mShareShown) {
                            mListener.onShareShow();
                        } else {
                            mListener.onShareHide();
                        }
                    }
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // Drags only count while zoomed; dx and dy are the distance moved since the last
                // event, so subtracting them makes the picture follow the finger.
                if (mScaleAdjust > mStartingScale) {
                    mTranslateX -= dx;
                    mTranslateY -= dy;
                    applyMatrix();
                }
                return true;
            }
        });
    }

    public void setonImageViewStateChangeListener(onImageViewStateChangeListener listener) {
        mListener = listener;
    }

    public void setisHasOpenAnim(boolean hasOpenAnim) {
        mHasOpenAnim = hasOpenAnim;
    }

    public void setisNeedAnimationOnShow(boolean animate) {
        mAnimateOnShow = animate;
    }

    /** The picture's place on the page, where it opens from (and where a zoom starts from). */
    public void setImageViewRect(Rect rect) {
        mImageRect = rect;
        // The translation starts at the rectangle's corner, so the first zoom above the starting
        // scale begins where the picture sits and not at 0,0.
        mTranslateX = rect.left;
        mTranslateY = rect.top;
    }

    /** The frame drawn behind the picture. */
    public void setImageViewBgNinePath(Bitmap frame) {
        mFrame = frame;
    }

    public void setStartingPosition(float x, float y) {
        mStartX = x;
        mStartY = y;
    }

    public void setInitalScale(float scale) {
        mStartingScale = scale;
        mScaleAdjust = scale;
        applyMatrix();
    }

    private void applyMatrix() {
        mMatrix.reset();
        mMatrix.postScale(mScaleAdjust, mScaleAdjust);
        // At the starting scale the drag offset is ignored but not cleared: zoom in, drag the
        // translation to (40, -200), pinch back and the picture snaps to the rectangle; the next
        // zoom resumes at (40, -200).
        float x = mImageRect != null && mScaleAdjust <= mStartingScale ? mImageRect.left : mTranslateX;
        float y = mImageRect != null && mScaleAdjust <= mStartingScale ? mImageRect.top : mTranslateY;
        mMatrix.postTranslate(x, y);
        setImageMatrix(mMatrix);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Both flags are needed; the view then grows from half size to full size over 200 ms,
        // around the starting position.
        if (mHasOpenAnim && mAnimateOnShow) {
            setPivotX(mStartX);
            setPivotY(mStartY);
            setScaleX(0.5f);
            setScaleY(0.5f);
            animate().scaleX(1f).scaleY(1f).setDuration(200).start();
        }
        if (mListener != null) {
            mListener.onImageViewShow();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The frame is stretched into the page rectangle and shows only while unzoomed.
        if (mFrame != null && mImageRect != null && mScaleAdjust <= mStartingScale) {
            canvas.drawBitmap(mFrame, null, mImageRect, null);
        }
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        // This keeps the fingers of a pinch from also being read as a drag or a tap.
        if (!mScaleDetector.isInProgress()) {
            mGestureDetector.onTouchEvent(event);
        }
        // Returning true keeps the rest of each gesture coming to this view.
        return true;
    }

    /** Closes the picture. */
    public void dismiss() {
        // The scale goes back to the starting one so the next open starts unzoomed; the view is
        // hidden with GONE, not removed.
        mScaleAdjust = mStartingScale;
        setVisibility(GONE);
        if (mListener != null) {
            mListener.onImageViewDismiss();
        }
    }
}
