package com.torbedor.iReader.account;

import java.util.ArrayList;

/** Tells the registered listeners when the signed-in user changes. */
public class AccountNotifier {

    private static final AccountNotifier sInstance = new AccountNotifier();

    private final ArrayList<IAccountChangeCallback> mListeners = new ArrayList<>();

    public static AccountNotifier getInstance() {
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

    private synchronized ArrayList<IAccountChangeCallback> listeners() {
        return new ArrayList<>(mListeners);
    }

    public void notifyUserChanging(String oldUserName, String newUserName) {
        for (IAccountChangeCallback l : listeners()) {
            l.onBeforeAccountChange(oldUserName, newUserName);
        }
    }

    public void notifyUserChanged(String oldUserName, String newUserName) {
        for (IAccountChangeCallback l : listeners()) {
            l.onAfterAccountChange(oldUserName, newUserName);
        }
    }
}
