/*
 * Keeps, as a process-wide singleton, the id of the book being read aloud, with 0 meaning none.
 * setPlayState updates that id and then notifies each registered listener. The copy-on-write list
 * lets listeners register or unregister while a notification is running.
 */
package com.torbedor.iReader.voice.media;

import java.util.concurrent.CopyOnWriteArrayList;

/** The book that is read aloud, and who listens for its play state. */
public class VoiceManager {
    private static VoiceManager sInstance;
    private final CopyOnWriteArrayList<VoiceStateListener> mListeners = new CopyOnWriteArrayList<>();
    private int mPlayingBookId;

    public static synchronized VoiceManager getInstance() {
        if (sInstance == null) {
            sInstance = new VoiceManager();
        }
        return sInstance;
    }

    public void addListener(VoiceStateListener listener) {
        // Null and duplicate registrations are ignored, so each listener is notified once per
        // change.
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(VoiceStateListener listener) {
        mListeners.remove(listener);
    }

    public boolean isPlaying() {
        return mPlayingBookId != 0;
    }

    public void setPlayState(int bookId, boolean playing) {
        // Stopping clears the id whatever bookId is passed; listeners still receive the given
        // bookId.
        mPlayingBookId = playing ? bookId : 0;
        for (VoiceStateListener l : mListeners) {
            l.onPlayStateChanged(bookId, playing);
        }
    }
}
