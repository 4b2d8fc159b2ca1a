package com.torbedor.iReader.app.ui;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.module.idriver.ad.ADConst;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.fragment.base.CoverFragmentManager;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.window.WindowControl;
import com.vellelor.iReader.ui.activity.ShowAdActivity;

/**
 * The app's activities: the current activity for APP, a handler whose messages go to
 * handleMessage (the top cover fragment first, then onHandleMessage), the windows (WindowControl),
 * the covering fragments and the alert dialog. Coming back from the background after the ad
 * timeout, a screen that supports it shows the splash ad (ShowAdActivity) over itself. Its views
 * that follow the theme redraw when it changes (ThemeManager: a skin, the night mode).
 */
public class ActivityBase extends FragmentActivity implements OnThemeChangedListener {

    public long mCurrentTime;

    private Handler mHandler;
    private WindowControl mWindowControl;
    private CoverFragmentManager mCoverFragmentManager;
    private AlertDialogController mAlertDialogController;
    private boolean mStoped;

    /** The app's screens that are started (on show); none while the app is in the background. */
    private static int sStartedCount;
    private static boolean sInBackground;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCurrentTime = System.currentTimeMillis();
        setCurrAcvitity();
        initToolbar();
        ThemeManager.getInstance().registerListener(this);
    }

    /** Makes this the APP's current activity; screens that must not be it override this. */
    protected void setCurrAcvitity() {
        APP.setCurrActivity(this);
    }

    protected void initToolbar() {
    }

    protected boolean isSupportTranslucentBar() {
        return true;
    }

    protected boolean isEnableGuesture() {
        return true;
    }

    /** Whether coming back to the app from this screen may show the splash ad. */
    protected boolean isSupportStartShowAd() {
        return true;
    }

    public boolean isTransparentStatusBarAble() {
        return isSupportTranslucentBar() && Build.VERSION.SDK_INT >= 21;
    }

    public boolean isInMultiWindow() {
        return Build.VERSION.SDK_INT >= 24 && isInMultiWindowMode();
    }

    public Handler getHandler() {
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    ActivityBase.this.handleMessage(msg);
                }
            };
        }
        return mHandler;
    }

    public boolean handleMessage(Message msg) {
        BaseFragment top = mCoverFragmentManager == null ? null : mCoverFragmentManager.getTopFragment();
        if (top != null && top.handleMessage(msg)) {
            return true;
        }
        onHandleMessage(msg);
        return false;
    }

    protected void onHandleMessage(Message msg) {
    }

    public WindowControl getWindowControl() {
        if (mWindowControl == null) {
            mWindowControl = new WindowControl(this);
        }
        return mWindowControl;
    }

    public CoverFragmentManager getCoverFragmentManager() {
        if (mCoverFragmentManager == null) {
            mCoverFragmentManager = new CoverFragmentManager(this);
        }
        return mCoverFragmentManager;
    }

    public AlertDialogController getAlertDialogController() {
        if (mAlertDialogController == null) {
            mAlertDialogController = new AlertDialogController();
        }
        return mAlertDialogController;
    }

    public boolean isStoped() {
        return mStoped;
    }

    @Override
    protected void onStart() {
        super.onStart();
        mStoped = false;
        if (sStartedCount++ == 0 && sInBackground) {
            sInBackground = false;
            if (isSupportStartShowAd() && ShowAdActivity.isAdTimeout()) {
                ShowAdActivity.start(this, ADConst.POSITION_ID_SCREEN, ADConst.POSITION_SCREEN_TYPE_HOT);
            }
        }
    }

    /** A screen made while the night mode is on (kept from an earlier run) draws in its colours. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (com.torbedor.iReader.app.GlobalObserver.getInstance().isNight()) {
            onThemeChanged(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setCurrAcvitity();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mStoped = true;
        if (sStartedCount > 0 && --sStartedCount == 0 && !isChangingConfigurations()) {
            sInBackground = true;
        }
    }

    @Override
    protected void onDestroy() {
        ThemeManager.getInstance().unregisterListener(this);
        if (mAlertDialogController != null) {
            mAlertDialogController.dismiss();
        }
        if (APP.getCurrActivity() == this) {
            APP.hideProgressDialog();
            APP.setCurrActivity(null);
        }
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (mWindowControl != null && mWindowControl.dispathKey(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        if (mCoverFragmentManager != null && mCoverFragmentManager.onBackPress()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onThemeChanged(boolean refreshAll) {
        redrawTheme(getWindow().getDecorView(), refreshAll);
    }

    private static void redrawTheme(View view, boolean refreshAll) {
        if (view instanceof OnThemeChangedListener) {
            ((OnThemeChangedListener) view).onThemeChanged(refreshAll);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                redrawTheme(group.getChildAt(i), refreshAll);
            }
        }
    }

    /** Whether the device has an on-screen navigation bar. */
    public boolean phoneHasNav() {
        int id = getResources().getIdentifier("config_showNavigationBar", "bool", "android");
        return id > 0 && getResources().getBoolean(id);
    }

    // The book lists.
    /**
     * A result of a screen that this activity started (not one of its fragments' own requests, which
     * the activity hands to them) goes to the top cover fragment too: a cover fragment opens screens
     * through its activity, such as a book list's comments.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        BaseFragment top = getCoverFragmentManager().getTopFragment();
        if (top != null && (requestCode & 0xffff0000) == 0) {
            top.onActivityResult(requestCode, resultCode, data);
        }
    }
}
