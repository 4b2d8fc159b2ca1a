package listenplayer;

import com.torbedor.iReader.voice.media.VoiceManager;

/** The listening player's state, as the shelf shows it. */
public class ListenPlayerManager {
    private static ListenPlayerManager sInstance;
    /**
     * This only changes in refresh(). isPlaying reports the last refreshed value, not the live
     * one.
     */
    private boolean mPlaying;

    public static synchronized ListenPlayerManager getInstance() {
        if (sInstance == null) {
            sInstance = new ListenPlayerManager();
        }
        return sInstance;
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    /** Takes the play state again from the voice player. */
    public void refresh() {
        mPlaying = VoiceManager.getInstance().isPlaying();
    }
}
