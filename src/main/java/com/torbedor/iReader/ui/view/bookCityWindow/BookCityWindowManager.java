package com.torbedor.iReader.ui.view.bookCityWindow;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;

/**
 * The store's web windows over the reader, by type (4 the reader's): shows and removes them,
 * handles the back key (back in the page, else close), and holds the reader's listeners for links
 * and the pages' script calls.
 */
public class BookCityWindowManager {
    /**
     * A single manager for the whole process, created eagerly.
     */
    private static final BookCityWindowManager sInstance = new BookCityWindowManager();
    private final HashMap<Integer, CommonWindow> mWindows = new HashMap<>();
    private WindowUrlListener mLinkListener;
    private JsCallbackListener mJsListener;
    private BookCityWindowListener mListener;

    public static BookCityWindowManager getInstance() {
        return sInstance;
    }

    public void setBookCityLinkListener(WindowUrlListener listener) {
        mLinkListener = listener;
    }

    public void setJsCallbackListener(JsCallbackListener listener) {
        mJsListener = listener;
    }

    public void setListener(BookCityWindowListener listener) {
        mListener = listener;
    }

    public void addWindow(int type, CommonWindow window) {
        // One window per type. Adding another of the same type replaces the entry but leaves the
        // old view in place.
        mWindows.put(type, window);
    }

    public void removeWindow(int type, CommonWindow window) {
        // The entry is dropped only if it still holds this window, so removing a replaced window
        // keeps the newer one. The view is detached and the listener told either way.
        if (mWindows.get(type) == window) {
            mWindows.remove(type);
        }
        if (window != null && window.getParent() instanceof ViewGroup) {
            ((ViewGroup) window.getParent()).removeView(window);
        }
        if (mListener != null) {
            mListener.onWindowRemoved(type);
        }
    }

    /** The window was shown: it tells its animation listener so. */
    public void notifyEvent(int type, CommonWindow window) {
        // Only makes the window visible, and a null window is ignored.
        if (window != null) {
            window.setVisibility(View.VISIBLE);
        }
    }

    public boolean handleKey(int keyCode, CommonWindow window) {
        // Only the back key is consumed. Anything else returns false and is left to the caller.
        if (keyCode != KeyEvent.KEYCODE_BACK || window == null) {
            return false;
        }
        // Back steps through the page's history first, and the window closes only when there is
        // none left.
        if (window.getWebView().canGoBack()) {
            window.getWebView().goBack();
        } else {
            // A window that is not registered is removed under type 4.
            removeWindow(mWindows.containsValue(window) ? typeOf(window) : 4, window);
        }
        return true;
    }

    /**
     * Searches by identity and returns the first matching type, or 4 if there is none.
     */
    private int typeOf(CommonWindow window) {
        for (java.util.Map.Entry<Integer, CommonWindow> e : mWindows.entrySet()) {
            if (e.getValue() == window) {
                return e.getKey();
            }
        }
        return 4;
    }
}
