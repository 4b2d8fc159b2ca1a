package com.torbedor.iReader.voice.media;

/**
 * Called on whatever thread calls VoiceManager.setPlayState.
 */
public interface VoiceStateListener {
    /** The book that is read aloud started (playing) or stopped. */
    void onPlayStateChanged(int bookId, boolean playing);
}
