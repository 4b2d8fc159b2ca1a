/*
 * Callbacks the speech controller sends the reader: status, panel visibility, chapter boundaries,
 * voice mode and timeout.
 */
package com.torbedor.iReader.read.Tts;

import com.torbedor.iReader.Plug.Tts.TTSStatus;

/** What listening tells the reader. */
public interface TtsListener {
    void onStatusChanged(TTSStatus status);

    void onTtsShow();

    void onTtsHide();

    void onChapterStart();

    void onChapterEnd();

    void onModeChanged(int mode);

    void onTimeoutChanged(int minute);
}
