package com.torbedor.iReader.Plug.Tts;

/** Listening: playing, paused or stopped. */
public enum TTSStatus {
    /**
     * Only three states. Their order fixes each constant's ordinal().
     */
    Play, Pause, Stop
}
