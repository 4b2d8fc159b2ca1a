package com.torbedor.iReader.ui.window;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * The windows shown over an activity, by id, latest on top. Back closes the top one.
 */
public class WindowControl {

    private final Activity mActivity;
    private final ArrayList<AbsWindow> mWindows = new ArrayList<>();

    public WindowControl(Activity activity) {
        mActivity = activity;
    }

    private ViewGroup root() {
        return (ViewGroup) mActivity.getWindow().getDecorView().findViewById(android.R.id.content);
    }

    /**
     * Shows the window under the id; a window already shown under that id is closed first, and a
     * menu panel (WindowBase) takes the place of the one shown.
     */
    public void show(int id, AbsWindow window) {
        dissmiss(id);
        if (window instanceof WindowBase) {
            for (AbsWindow w : new ArrayList<>(mWindows)) {
                if (w instanceof WindowBase) {
                    dissmiss(w.getWindowKey());
                }
            }
        }
        window.mControl = this;
        window.buildOnce(id);
        mWindows.add(window);
        root().addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        window.onShown();
    }

    public boolean dissmiss(int id) {
        AbsWindow w = getWindow(id);
        if (w == null) {
            return false;
        }
        mWindows.remove(w);
        w.onClosed();
        ViewGroup parent = (ViewGroup) w.getParent();
        if (parent != null) {
            parent.removeView(w);
        }
        return true;
    }

    public AbsWindow getWindow(int id) {
        for (AbsWindow w : mWindows) {
            if (w.getWindowKey() == id) {
                return w;
            }
        }
        return null;
    }

    public boolean isShowing(int id) {
        return getWindow(id) != null;
    }

    public boolean hasShowWindow() {
        return !mWindows.isEmpty();
    }

    /** Menus are the WindowBase windows. */
    public boolean hasShowMenu() {
        return getMenuWindows() != null;
    }

    /** The top menu window shown, or null. */
    public AbsWindow getMenuWindows() {
        for (int i = mWindows.size() - 1; i >= 0; i--) {
            if (mWindows.get(i) instanceof WindowBase) {
                return mWindows.get(i);
            }
        }
        return null;
    }

    public boolean canOpenMenu() {
        return !hasShowWindow();
    }

    public boolean canCloseMenu() {
        return hasShowMenu();
    }

    public void clear() {
        for (AbsWindow w : new ArrayList<>(mWindows)) {
            dissmiss(w.getWindowKey());
        }
    }

    /** Back (on release) closes the top window; true when the key was used. */
    public boolean dispathKey(KeyEvent event) {
        if (mWindows.isEmpty() || event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        if (event.getAction() == KeyEvent.ACTION_UP) {
            dissmiss(mWindows.get(mWindows.size() - 1).getWindowKey());
        }
        return true;
    }

    /** The shown windows take the reader's immersive state again (split screen entered or left). */
    public void resetByMultiWindow(boolean immersive) {
        for (AbsWindow w : mWindows) {
            w.isImmersive = immersive;
            w.requestLayout();
        }
    }

    public void onMultiWindowModeChanged(boolean inMultiWindow) {
        for (AbsWindow w : mWindows) {
            w.requestLayout();
        }
    }
}
