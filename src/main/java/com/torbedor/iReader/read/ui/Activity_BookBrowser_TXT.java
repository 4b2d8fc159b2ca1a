package com.torbedor.iReader.read.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;

/**
 * The reader's activity: holds BookBrowserFragment (its cover fragment, so the engine's messages
 * reach it) with the extras it was started with, hands it the keys and touches first, and keeps the
 * window's brightness, full screen and screen-on state as the reader asks.
 */
public class Activity_BookBrowser_TXT extends ActivityBase {
    /**
     * The intent's extras are handed unchanged to BookBrowserFragment as its arguments, so it
     * receives them under these names.
     */
    public static final String KEY_BOOK_PATH = "FilePath";
    public static final String KEY_BOOK_ID = "BookId";
    public static final String KEY_CHAP_INDEX = "ChapIndex";
    public static final String KEY_ONLINE_READ = "OnlineRead";
    public static final String KEY_SHELF_HIDE = "ShelfHide";
    public static final String KEY_CLOUD_BOOK = "CloudBook";
    public static final String KEY_MENU_ID = "MenuId";
    /** Set by the caller that asks for KEY_CHAP_INDEX to be opened instead of the saved position. */
    public static boolean sJumpToChapter;

    /** How long the screen stays on without a touch while reading. */
    private static final long SCREEN_ON_MS = 5 * 60 * 1000;

    private BookBrowserFragment mFragment;
    /** The screen stays on while the reader asks (auto scroll, listening). */
    public boolean mForceScreenOn;
    /** The system's screen timeout when the reader started (ms). */
    public int mScreenTimeOut;
    public final Runnable mOffScreenRunnable = new Runnable() {
        @Override
        public void run() {
            offScreenOn();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The reader opens full screen. The status bar comes and goes later through
        // showSystemStatusBar and hideSystemStatusBar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mFragment = new BookBrowserFragment();
        Bundle args = getIntent().getExtras();
        // Without extras, the fragment still gets an empty Bundle rather than null arguments.
        mFragment.setArguments(args == null ? new Bundle() : args);
        getCoverFragmentManager().startFragment(mFragment);
        setBrightnessToConfig();
        // The screen-on countdown starts at once, so the screen stays on for SCREEN_ON_MS (five
        // minutes) after opening.
        restScreenOn();
    }

    /** Opens another book in the reader (an online book by its id, at its path). */
    public void openBook(int bookId, String path) {
        Intent intent = new Intent(this, Activity_BookBrowser_TXT.class);
        intent.putExtra(KEY_BOOK_PATH, path);
        // The id travels as a String: 42 is sent as "42".
        intent.putExtra(KEY_BOOK_ID, String.valueOf(bookId));
        startActivity(intent);
        // The new reader replaces this one instead of stacking on top of it.
        finish();
    }

    public boolean isScreenPortrait() {
        // Anything but landscape counts as portrait, including an undefined orientation.
        return getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    /** The window's brightness from the reading settings (day or night), unless they follow the system. */
    public void setBrightnessToConfig() {
        Config_Read c = ConfigMgr.getInstance().getReadConfig();
        boolean night = c.isNightMode();
        boolean auto = night ? c.mEnableAutoBrightnessForNight : c.mEnableAutoBrightness;
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = auto ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
                : Math.max(0.01f, night ? c.mBrightnessForNight : c.mBrightness);
        getWindow().setAttributes(lp);
    }

    public void setBrightnessToSystem() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        getWindow().setAttributes(lp);
    }

    public void showSystemStatusBar() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public void hideSystemStatusBar() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /** Keeps the screen on (auto scroll, listening). */
    public void setScreenOn() {
        // The pending timeout is cancelled so it cannot clear the flag while the screen is forced
        // on.
        getHandler().removeCallbacks(mOffScreenRunnable);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void offScreenOn() {
        getHandler().removeCallbacks(mOffScreenRunnable);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /** Keeps the screen on for a while from now (the reader calls it on each turn of the page). */
    public void restScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Removing before posting restarts the countdown instead of stacking timers. Only the last
        // call's timer clears the flag.
        getHandler().removeCallbacks(mOffScreenRunnable);
        getHandler().postDelayed(mOffScreenRunnable, SCREEN_ON_MS);
    }

    public void dismissLoading() {
        APP.hideProgressDialog();
    }

    /** Closes the read menu. */
    public void closeMenu() {
        getWindowControl().dissmiss(900000000);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The fragment sees each key first. Only keys it does not consume reach the activity's
        // default handling.
        if (mFragment != null && mFragment.dispatchKeyEvent(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mFragment != null && mFragment.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (mFragment != null && mFragment.onKeyUp(keyCode, event)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The same order applies to touches: the fragment first, then the activity.
        if (mFragment != null && mFragment.dispatchTouchEvent(ev)) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }
}
