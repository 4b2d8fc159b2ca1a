/*
 * Stand-in for the speech engine of the listening plug-in ("plugin_tts"), which these machines lack.
 * It makes no sound: it "speaks" the text it is handed sentence by sentence (a sentence ends at 。！？!?；;…
 * or a line's end, with its closing quotes) at a steady pace, CHARS_PER_SECOND characters a second at
 * rate 1, timed on the main looper. It reports to its UtteranceProgressListener as a speech engine
 * does: onStart when the text begins, onRangeStart as each sentence begins (the sentence's start and
 * end in the text), onDone at the text's end, onStop when it is stopped or handed new text.
 */
package com.torbedor.iReader.Plug.Tts;

import android.os.Handler;
import android.os.Looper;
import android.speech.tts.UtteranceProgressListener;

public class TTSEngine {
    public static final int CHARS_PER_SECOND = 5;
    private static final String ENDS = "。！？!?；;…\n";
    private static final String CLOSERS = "”’」』）)\"'";

    /** The engine's voices: keys and their names. */
    private static final String[][] VOICES = {{"female", "女声"}, {"male", "男声"}};

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private UtteranceProgressListener mListener;
    private float mRate = 1f;
    private String mVoice = VOICES[0][0];
    private String mText;
    private String mId;
    private int mAt;
    private final Runnable mNext = new Runnable() {
        @Override
        public void run() {
            speakNext();
        }
    };

    public void setOnUtteranceProgressListener(UtteranceProgressListener listener) {
        mListener = listener;
    }

    /** Speaks the text in place of what is being spoken. */
    public void speak(String text, String utteranceId) {
        stop();
        mText = text == null ? "" : text;
        mId = utteranceId;
        mAt = 0;
        if (mListener != null) {
            mListener.onStart(mId);
        }
        speakNext();
    }

    private void speakNext() {
        int start = mAt;
        while (start < mText.length() && Character.isWhitespace(mText.charAt(start))) {
            start++;
        }
        if (start >= mText.length()) {
            String id = mId;
            mText = null;
            if (mListener != null) {
                mListener.onDone(id);
            }
            return;
        }
        int end = start;
        while (end < mText.length() && ENDS.indexOf(mText.charAt(end)) < 0) {
            end++;
        }
        while (end < mText.length() && (ENDS.indexOf(mText.charAt(end)) >= 0 || CLOSERS.indexOf(mText.charAt(end)) >= 0)) {
            end++;
        }
        mAt = end;
        if (mListener != null) {
            mListener.onRangeStart(mId, start, end, 0);
        }
        mHandler.postDelayed(mNext, (long) ((end - start) * 1000L / (CHARS_PER_SECOND * mRate)));
    }

    public boolean isSpeaking() {
        return mText != null;
    }

    public void stop() {
        mHandler.removeCallbacks(mNext);
        if (mText != null) {
            mText = null;
            if (mListener != null) {
                mListener.onStop(mId, true);
            }
        }
    }

    /** 1 is the normal pace, 2 twice as fast. */
    public void setSpeechRate(float rate) {
        mRate = Math.max(0.1f, rate);
    }

    public String[] getVoiceKeys() {
        String[] keys = new String[VOICES.length];
        for (int i = 0; i < VOICES.length; i++) {
            keys[i] = VOICES[i][0];
        }
        return keys;
    }

    public String[] getVoiceNames() {
        String[] names = new String[VOICES.length];
        for (int i = 0; i < VOICES.length; i++) {
            names[i] = VOICES[i][1];
        }
        return names;
    }

    /** Takes one of the engine's voices (by its key); others are refused. */
    public boolean setVoice(String key) {
        for (String[] v : VOICES) {
            if (v[0].equals(key)) {
                mVoice = key;
                return true;
            }
        }
        return false;
    }

    public void shutdown() {
        stop();
        mListener = null;
    }
}
