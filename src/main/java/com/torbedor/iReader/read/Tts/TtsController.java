package com.torbedor.iReader.read.Tts;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.UtteranceProgressListener;

import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIMessageStrs;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.Plug.Tts.TTSEngine;
import com.torbedor.iReader.Plug.Tts.TTSStatus;
import com.torbedor.iReader.read.Book.BookModel;
import com.torbedor.iReader.read.Config.ConfigMgr;

/**
 * Reads the book aloud with the listening plug-in's speech engine (TTSEngine): the page's text,
 * sentence by sentence, then the next page, until the book's end, a stop or the timeout. A pause
 * keeps the sentence reached and reading resumes from it. The online voices are not here: only the
 * engine's (local) voices are offered.
 */
public class TtsController {
    /**
     * Every page uses the same utterance id, so callbacks cannot tell pages apart.
     */
    private static final String UTTERANCE = "page";

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final BookModel mBook;
    private LayoutCore mCore;
    private TTSEngine mTts;
    /** The page spoken (its position), the offset in its text that the speech began at, and the sentence reached. */
    private String mPagePosition;
    private int mFrom;
    private int mSentence;
    private TTSStatus mStatus = TTSStatus.Stop;
    private TtsListener mListener;
    private TtsCallback mCallback;
    private boolean mListenEnabled = true;
    private boolean mPauseFlag;
    private boolean mResumeFlag;
    private int mTimeout;
    /**
     * The wall-clock deadline in ms, used for the minutes left.
     */
    private long mTimeoutAt;
    private int mMode;
    private String mVoice;
    /**
     * -1 means no chapter yet, so the first page starts a chapter without ending one.
     */
    private int mChapter = -1;
    private final Runnable mTimeoutStop = new Runnable() {
        @Override
        public void run() {
            stop(BID.TTSStopBy.notRecord, true);
        }
    };

    public TtsController(Context context, LayoutCore core, BookModel book) {
        mContext = context;
        mCore = core;
        mBook = book;
    }

    public void setLayoutCore(LayoutCore core) {
        mCore = core;
    }

    public void setListener(TtsListener listener) {
        mListener = listener;
    }

    public void setCallback(TtsCallback callback) {
        mCallback = callback;
    }

    /** Whether the stops that follow are the reader's own (false) rather than the user's. */
    public void setListenEnabled(boolean enabled) {
        mListenEnabled = enabled;
    }

    public void setPauseFlag(boolean flag) {
        mPauseFlag = flag;
    }

    public void setResumeFlag(boolean flag) {
        mResumeFlag = flag;
    }

    public boolean isStatus(TTSStatus status) {
        return mStatus == status;
    }

    public boolean isRunning() {
        return mStatus != TTSStatus.Stop;
    }

    public boolean isActive() {
        return isRunning();
    }

    public boolean isPlaying() {
        return mStatus == TTSStatus.Play;
    }

    private void setStatus(TTSStatus status) {
        mStatus = status;
        if (mCore != null) {
            // The core counts paused listening as listening; only Stop clears it.
            mCore.setListening(status != TTSStatus.Stop);
        }
        if (mListener != null) {
            mListener.onStatusChanged(status);
        }
    }

    /** Starts reading from the page shown. */
    public void start() {
        // A paused reading counts as running; it goes on through resume.
        if (isRunning()) {
            return;
        }
        engine();
        // the listen window opens before the reading plays: only a later opening pauses it
        if (mListener != null) {
            mListener.onTtsShow();
        }
        setStatus(TTSStatus.Play);
        speakPage();
    }

    private TTSEngine engine() {
        if (mTts == null) {
            // mTts is set before speed and voice are applied, so both reach the new engine and
            // engine() does not recurse.
            mTts = new TTSEngine();
            mTts.setOnUtteranceProgressListener(mProgress);
            setSpeed(ConfigMgr.getInstance().getReadConfig().mTTSSpeed);
            setVoice(ConfigMgr.getInstance().getReadConfig().mTTSVoiceL);
        }
        return mTts;
    }

    private final UtteranceProgressListener mProgress = new UtteranceProgressListener() {
        @Override
        public void onStart(String utteranceId) {
        }

        @Override
        public void onRangeStart(String utteranceId, int start, int end, int frame) {
            // Ranges count from the substring spoken, so mFrom is added to get the offset in the
            // page's text. Below API 26 this is never called and resume restarts at mFrom.
            mSentence = mFrom + start;
        }

        @Override
        public void onDone(String utteranceId) {
            // Done and error are posted to the main thread, where the rest of the state is
            // changed.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onPageDone();
                }
            });
        }

        @Override
        public void onError(String utteranceId) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    stop(BID.TTSStopBy.notRecord, false);
                }
            });
        }
    };

    private void speakPage() {
        speakPage(0);
    }

    /** Speaks the page shown from that offset of its text. */
    private void speakPage(int from) {
        // Only speaks while playing with both a core and an engine.
        if (mCore == null || mTts == null || mStatus != TTSStatus.Play) {
            return;
        }
        if (mCore.isPatchPageCur()) {
            // a page the reader put in (an ad) is not read: on to the book's next page
            turnPage();
            return;
        }
        int chapter = mCore.getChapIndexCur();
        // A new chapter ends the previous one only if one had started.
        if (chapter != mChapter) {
            if (mChapter >= 0 && mListener != null) {
                mListener.onChapterEnd();
            }
            mChapter = chapter;
            if (mListener != null) {
                mListener.onChapterStart();
            }
        }
        String text = mCore.getPageContent();
        text = text == null ? "" : text;
        mPagePosition = mCore.getPosition();
        // A resume offset past the text is clamped: 500 on a 300-character page speaks from 300.
        mFrom = Math.min(from, text.length());
        mSentence = mFrom;
        mTts.speak(text.substring(mFrom), UTTERANCE);
    }

    private void onPageDone() {
        // A done that arrives after a pause or stop is ignored, so it neither counts the page nor
        // turns it.
        if (mStatus != TTSStatus.Play || mCore == null) {
            return;
        }
        if (mCallback != null) {
            mCallback.onPageSpoken();
        }
        turnPage();
    }

    /** The reader hears of the turn and reading goes on there (onPageChange); at the book's end it stops. */
    private void turnPage() {
        // The turn itself does not speak; the reader's onPageChange does. At the book's end the
        // panel is hidden too.
        if (!mCore.onNextPage(0, 0)) {
            stop(BID.TTSStopBy.reachEnd, true);
        }
    }

    /** The page changed while reading (listening or the user turned it): read from the new page. */
    public void onPageChange() {
        // While paused, a turn is not read; resume then starts the new page at 0.
        if (isPlaying()) {
            speakPage();
        }
    }

    public void onChapterLoadFailed() {
        stop(BID.TTSStopBy.notRecord, false);
    }

    public void pause() {
        // Only a playing reading pauses; the engine's voice is cut first.
        if (isPlaying()) {
            if (mTts != null) {
                mTts.stop();
            }
            setStatus(TTSStatus.Pause);
        }
    }

    public void pausePlay() {
        pause();
    }

    public void resume() {
        if (mStatus == TTSStatus.Pause) {
            setStatus(TTSStatus.Play);
            // from the sentence reached, unless the page was turned meanwhile
            speakPage(mCore != null && mCore.getPosition().equals(mPagePosition) ? mSentence : 0);
        }
    }

    public void resumePlay() {
        resume();
    }

    /** Reads the page again (the voice or speed changed); reset also restarts the timeout. */
    public void restart(boolean reset) {
        // The timeout restarts only when one is set.
        if (reset && mTimeout > 0) {
            setTimeout(mTimeout);
        }
        if (isPlaying()) {
            speakPage();
        }
    }

    /** Stops the voice of the page being read, listening goes on with the next call. */
    public void stopSpeaking() {
        if (mTts != null) {
            mTts.stop();
        }
    }

    public void stop(BID.TTSStopBy by, boolean hide) {
        // The timeout and the voice are always cut, even when already stopped. The status change
        // and the hide happen only on the way into Stop.
        mHandler.removeCallbacks(mTimeoutStop);
        stopSpeaking();
        // The next start announces its chapter again, without a chapter end.
        mChapter = -1;
        if (mStatus != TTSStatus.Stop) {
            setStatus(TTSStatus.Stop);
            if (hide && mListener != null) {
                mListener.onTtsHide();
            }
        }
    }

    /** Listening shows its panel (the reader's listen window). */
    public void showPanel() {
        if (isRunning() && mListener != null) {
            mListener.onTtsShow();
        }
    }

    /** A touch on the page while listening: reading goes on from the page touched. */
    public void handleTouch(JNIMessageStrs jni, int x, int y) {
        // The touch's place is not used: the page now shown is read from its start.
        onPageChange();
    }

    /** The user touched the reader: the timeout counts from now. */
    public void onUserInteraction() {
        if (mTimeout > 0 && isRunning()) {
            setTimeout(mTimeout);
        }
    }

    /** Stops after that many minutes (0: never). */
    public void setTimeout(int minutes) {
        mTimeout = minutes;
        mHandler.removeCallbacks(mTimeoutStop);
        if (minutes > 0) {
            // Minutes are multiplied as long.
            mTimeoutAt = System.currentTimeMillis() + minutes * 60000L;
            mHandler.postDelayed(mTimeoutStop, minutes * 60000L);
        }
        if (mListener != null) {
            mListener.onTimeoutChanged(minutes);
        }
    }

    public int getTimeout() {
        return mTimeout;
    }

    /** Minutes left before the timeout stops listening (0 without one). */
    public int getRemainTime() {
        // Rounded up to whole minutes: 61 s left gives 2, a passed deadline gives 0.
        return mTimeout <= 0 ? 0 : (int) Math.max(0, (mTimeoutAt - System.currentTimeMillis() + 59999) / 60000);
    }

    /** 1 (slow) to 100 (fast); 50 is the engine's normal rate. */
    public void setSpeed(int speed) {
        if (mTts != null) {
            // 50 gives rate 1.0, 100 gives 2.0, 1 gives 0.02; 0 or less counts as 1. Before the
            // engine exists nothing changes; engine() applies the stored speed when it creates
            // one.
            mTts.setSpeechRate(Math.max(1, speed) / 50f);
        }
    }

    /** 0: a local (system) voice; online voices come with the speech plug-in, which isn't here. */
    public void setMode(int mode) {
        // Any mode asked for becomes 0, and 0 is what the listener hears.
        mMode = 0;
        if (mListener != null) {
            mListener.onModeChanged(mMode);
        }
    }

    public void setVoice(String key) {
        // Creates the engine if needed; the voice is kept only when the engine accepts it, and
        // null is ignored.
        if (key != null && engine().setVoice(key)) {
            mVoice = key;
        }
    }

    public String[] getLocalVoiceList() {
        // Listing voices creates the engine when there is none.
        return engine().getVoiceKeys();
    }

    public String[] getLocalVoiceNames() {
        return engine().getVoiceNames();
    }

    public String[] getOnlineVoiceList() {
        return new String[0];
    }

    public String[] getOnlineVoiceNames() {
        return new String[0];
    }

    /** The old speech plug-in can't be used: listening goes through the system's voices. */
    public void handleLegacyPlugin() {
        start();
    }

    /** A newer speech plug-in is known; the system's voices read meanwhile. */
    public void handlePluginUpdate() {
        start();
    }

    public void unregister() {
        // Only the listener is dropped; the callback and any reading go on.
        mListener = null;
    }

    public void release() {
        // Stops without hiding the panel; the next start builds a new engine.
        stop(BID.TTSStopBy.notRecord, false);
        if (mTts != null) {
            mTts.shutdown();
            mTts = null;
        }
    }
}
