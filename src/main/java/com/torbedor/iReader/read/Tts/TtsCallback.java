package com.torbedor.iReader.read.Tts;

/** Told when a read-aloud page was spoken to its end (the reader clears it when it closes). */
public interface TtsCallback {
    /**
     * This runs on the main thread after a page was spoken and before the turn to the next.
     */
    void onPageSpoken();
}
