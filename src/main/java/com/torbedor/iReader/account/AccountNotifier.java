/*
 * Lazily creates one shared notifier. Registration is synchronized and ignores null and duplicate
 * callbacks. The notify methods loop over a copy taken under the lock, so a callback may register
 * or unregister during the loop. Callbacks run on the caller's thread, the "changing" pass before
 * the switch and the "changed" pass after it.
 */
package com.torbedor.iReader.account;

import java.util.ArrayList;
import java.util.List;

/** Passes user changes to the registered IAccountChangeCallbacks. */
public class AccountNotifier {
    private static AccountNotifier sInstance;

    private final List<IAccountChangeCallback> mListeners = new ArrayList<>();

    public static synchronized AccountNotifier getInstance() {
        if (sInstance == null) {
            sInstance = new AccountNotifier();
        }
        return sInstance;
    }

    public synchronized void registerListener(IAccountChangeCallback listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public synchronized void unregisterListener(IAccountChangeCallback listener) {
        mListeners.remove(listener);
    }

    public void notifyUserChanging(String oldName, String newName) {
        for (IAccountChangeCallback l : snapshot()) {
            l.onBeforeAccountChange(oldName, newName);
        }
    }

    public void notifyUserChanged(String oldName, String newName) {
        for (IAccountChangeCallback l : snapshot()) {
            l.onAfterAccountChange(oldName, newName);
        }
    }

    /**
     * The copy lets the loops run without holding the lock.
     */
    private synchronized List<IAccountChangeCallback> snapshot() {
        return new ArrayList<>(mListeners);
    }
}
