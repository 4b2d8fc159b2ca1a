package com.torbedor.iReader.read.ui;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.View;

/**
 * The page view. The layout engine (LayoutCore) draws the pages on it in software, so it has no
 * GL surface: the surface listener hears of its size, attach and detach, and a render request
 * redraws it.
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

    /** The engine draws in software; a GL renderer is never asked for frames. */
    public boolean isSoftwareRender() {
        return true;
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
        if (mSurfaceListener != null) {
            mSurfaceListener.surfaceDestroyed();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mSurfaceListener != null) {
            mSurfaceListener.surfaceChanged(null, 0, w, h);
        }
    }
}
