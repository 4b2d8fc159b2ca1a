/*
 * Holds two observer lists on one shared instance, one for night mode and one for the epub font
 * switch. Registering ignores null and duplicates. Notifying copies the list under the lock and
 * calls the copy outside it, so an observer may unregister itself during its callback without
 * breaking the loop or holding the lock while it runs.
 */
package com.torbedor.iReader.app;

import com.torbedor.iReader.theme.loader.ThemeManager;

import java.util.ArrayList;

/** App-wide changes that screens follow: the night mode (its colours through ThemeManager). */
public class GlobalObserver {

    public interface NightChangeObserver {
        void onNightChanged();
    }

    private static final GlobalObserver sInstance = new GlobalObserver();

    private final ArrayList<NightChangeObserver> mNightObservers = new ArrayList<>();
    /**
     * Read by isNight without the lock; written only in setNight, under it.
     */
    private boolean mNight;

    public static GlobalObserver getInstance() {
        return sInstance;
    }

    public synchronized void registerNightChangeObserver(NightChangeObserver observer) {
        if (observer != null && !mNightObservers.contains(observer)) {
            mNightObservers.add(observer);
        }
    }

    public synchronized void unRegisterNightChangeObserver(NightChangeObserver observer) {
        mNightObservers.remove(observer);
    }

    public boolean isNight() {
        return mNight;
    }

    /** Switches the night mode and tells every observer when it changed. */
    public void setNight(boolean night) {
        ArrayList<NightChangeObserver> observers;
        synchronized (this) {
            // Setting the mode it already has does nothing: ThemeManager is not called and no
            // observer is told.
            if (mNight == night) {
                return;
            }
            mNight = night;
            observers = new ArrayList<>(mNightObservers);
        }
        // ThemeManager is switched before any observer runs, outside the lock.
        ThemeManager.getInstance().setNight(night);
        for (NightChangeObserver o : observers) {
            o.onNightChanged();
        }
    }

    // The reader: whether an epub may use its own fonts changed (the reader's setting).

    public interface EpubFontSwitchObserver {
        void onEpubFontSwitchRefresh(boolean isSwitchOn);
    }

    private final ArrayList<EpubFontSwitchObserver> mEpubFontObservers = new ArrayList<>();

    public synchronized void registerEpubFontSwitchObserver(EpubFontSwitchObserver observer) {
        if (observer != null && !mEpubFontObservers.contains(observer)) {
            mEpubFontObservers.add(observer);
        }
    }

    public synchronized void unRegisterEpubFontSwitchObserver(EpubFontSwitchObserver observer) {
        mEpubFontObservers.remove(observer);
    }

    /**
     * Unlike setNight, every call notifies, even if the switch did not change.
     */
    public void notifyEpubFontSwitch(boolean isSwitchOn) {
        ArrayList<EpubFontSwitchObserver> observers;
        synchronized (this) {
            observers = new ArrayList<>(mEpubFontObservers);
        }
        for (EpubFontSwitchObserver o : observers) {
            o.onEpubFontSwitchRefresh(isSwitchOn);
        }
    }
}
