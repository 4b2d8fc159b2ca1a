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
            if (mNight == night) {
                return;
            }
            mNight = night;
            observers = new ArrayList<>(mNightObservers);
        }
        ThemeManager.getInstance().setNight(night);
        for (NightChangeObserver o : observers) {
            o.onNightChanged();
        }
    }
}
