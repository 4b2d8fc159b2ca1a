package com.torbedor.iReader.read.ui;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.View;

/**
 * The page view. The layout engine (LayoutCore) draws the pages on it; the reader's renderer is
 * told of the view's size (the engine's surface) and asked for a frame at each draw, and a render
 * request redraws it. The surface listener hears of its size, attach and detach.
 */
public class BookView extends View {

    public interface SurfaceListener {
        void surfaceChanged(SurfaceHolder holder, int format, int width, int height);

        void surfaceCreated();

        void surfaceDestroyed();
    }

    private SurfaceListener mSurfaceListener;
    private SurfaceHolder.Callback mSurfaceCallback;
    private GLSurfaceView.Renderer mRenderer;

    public BookView(Context context) {
        super(context);
    }

    public BookView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The reader's renderer drives the engine (sizes and frames). */
    public boolean isSoftwareRender() {
        // Always false: frames come from the renderer in onDraw.
        return false;
    }

    public void setRenderer(GLSurfaceView.Renderer renderer) {
        mRenderer = renderer;
    }

    public void setSurfaceCallback(SurfaceHolder.Callback callback) {
        mSurfaceCallback = callback;
    }

    public void setSurfaceListener(SurfaceListener listener) {
        mSurfaceListener = listener;
    }

    public void requestRender() {
        // postInvalidate may be called from any thread. The frame is drawn in the next onDraw on
        // the UI thread.
        postInvalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mSurfaceListener != null) {
            mSurfaceListener.surfaceCreated();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The listener hears of the detach before the view's own teardown.
        if (mSurfaceListener != null) {
            mSurfaceListener.surfaceDestroyed();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero width or height is never passed to the renderer, though the surface listener
        // still hears of it.
        if (mRenderer != null && w > 0 && h > 0) {
            // Only the first size after 0x0 counts as the surface's creation; later changes only
            // resize.
            if (oldw == 0 && oldh == 0) {
                // The renderer gets null GL arguments here and in onDrawFrame, so it must not use
                // them.
                mRenderer.onSurfaceCreated(null, null);
            }
            mRenderer.onSurfaceChanged(null, w, h);
        }
        if (mSurfaceListener != null) {
            // The listener gets a null holder and format 0; only the width and height carry
            // meaning.
            mSurfaceListener.surfaceChanged(null, 0, w, h);
        }
    }

    @Override
    protected void onDraw(android.graphics.Canvas canvas) {
        super.onDraw(canvas);
        if (mRenderer != null) {
            mRenderer.onDrawFrame(null);
        }
    }
}
