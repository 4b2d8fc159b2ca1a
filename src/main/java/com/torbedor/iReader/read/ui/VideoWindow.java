/*
 * Keeps at most one VideoView in the frame, sized to the reported rectangle and placed there by
 * margins. show creates it on first use and later only switches its file. hide pauses it and keeps
 * it for another show. dismiss, which also runs when playback ends, stops the video, removes it
 * and lets the next show build a new one. The listener hears each of these three steps.
 */
package com.torbedor.iReader.read.ui;

import android.app.Activity;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.torbedor.iReader.read.Book.BookModel;

/** A video of the book played in its place on the page (the rectangle the engine reported). */
public class VideoWindow {
    private final Activity mActivity;
    private final BookModel mBook;
    private final ViewGroup mFrame;
    private final Rect mRect;
    private VideoView mVideo;
    private VideoWindowListener mListener;

    public VideoWindow(Activity activity, BookModel book, ViewGroup frame, Rect rect) {
        mActivity = activity;
        mBook = book;
        mFrame = frame;
        mRect = rect;
    }

    public void setListener(VideoWindowListener listener) {
        mListener = listener;
    }

    public void show(String path) {
        // Only a path that already names a file plays; otherwise the call returns and no view is
        // created or changed.
        String file = MediaFiles.toFile(path, null);
        if (file == null) {
            return;
        }
        if (mVideo == null) {
            mVideo = new VideoView(mActivity);
            // The frame must accept FrameLayout parameters for these margins to place the video at
            // the rectangle's left and top.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(mRect.width(), mRect.height());
            lp.leftMargin = mRect.left;
            lp.topMargin = mRect.top;
            mFrame.addView(mVideo, lp);
            mVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    dismiss();
                }
            });
        }
        mVideo.setVideoPath(file);
        mVideo.setVisibility(VideoView.VISIBLE);
        mVideo.start();
        if (mListener != null) {
            mListener.onShow();
        }
    }

    public boolean isShowing() {
        return mVideo != null && mVideo.getVisibility() == VideoView.VISIBLE;
    }

    /** Pauses and hides the video, which stays to be shown again. */
    public void hide() {
        if (isShowing()) {
            mVideo.pause();
            mVideo.setVisibility(VideoView.GONE);
            if (mListener != null) {
                mListener.onHide();
            }
        }
    }

    /** Lays the video out again over its place (offset: how far the page moved). */
    public void refresh(int offset) {
        if (mVideo != null) {
            // The offset moves the view away from its laid-out place without changing its margins,
            // so passing 0 puts it back over the rectangle.
            mVideo.setTranslationY(offset);
        }
    }

    public void dismiss() {
        if (mVideo != null) {
            mVideo.stopPlayback();
            mFrame.removeView(mVideo);
            mVideo = null;
            if (mListener != null) {
                mListener.onClose();
            }
        }
    }
}
