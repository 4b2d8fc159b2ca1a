/*
 * Plays one clip at a time with a MediaPlayer. show resolves the path to a file, drops any player
 * still held, then prepares and starts a new one. The listener hears onShow when playback starts,
 * and onDismiss whenever a held player is released: on completion, on a failure while setting up,
 * or by the caller.
 */
package com.torbedor.iReader.read.ui;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.ViewGroup;

import com.torbedor.iReader.read.Book.BookModel;

/** An audio clip of the book played from the page; it stops when it ends or the reader releases it. */
public class AudioWindow {

    public interface AudioWindowListener {
        void onShow();

        void onDismiss();
    }

    private final Activity mActivity;
    private final ViewGroup mFrame;
    private final BookModel mBook;
    private MediaPlayer mPlayer;
    private AudioWindowListener mListener;

    public AudioWindow(Activity activity, ViewGroup frame, BookModel book) {
        mActivity = activity;
        mFrame = frame;
        mBook = book;
    }

    public void setListener(AudioWindowListener listener) {
        mListener = listener;
    }

    public void show(String path) {
        // No resource stream is passed, so only a path that already names a file on disk plays;
        // anything else returns here and leaves the current clip untouched.
        String file = MediaFiles.toFile(path, null);
        if (file == null) {
            return;
        }
        release();
        try {
            mPlayer = new MediaPlayer();
            mPlayer.setDataSource(file);
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    release();
                }
            });
            // prepare blocks until the file is ready, so calling start right after it is valid.
            mPlayer.prepare();
            mPlayer.start();
            if (mListener != null) {
                mListener.onShow();
            }
        } catch (Exception e) {
            release();
        }
    }

    public void release() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
            if (mListener != null) {
                mListener.onDismiss();
            }
        }
    }
}
