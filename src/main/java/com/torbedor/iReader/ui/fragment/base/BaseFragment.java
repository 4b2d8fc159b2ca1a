package com.torbedor.iReader.ui.fragment.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.window.WindowControl;
import com.vellelor.iReader.shiguang.R;

import java.util.ArrayList;

/**
 * A screen of the app: a support Fragment with its presenter (lifecycle and messages go to it),
 * its title bar (a ZYToolbar with id public_top in its layout), its place in the activity's
 * cover fragments (finish, result), the activity's windows (mControl) and its theme views.
 */
public class BaseFragment<P extends FragmentPresenter> extends Fragment implements OnThemeChangedListener {

    protected P mPresenter;
    protected ZYToolbar mToolbar;
    protected WindowControl mControl;

    private final ArrayList<Object[]> mThemeViews = new ArrayList<>();
    private int mResultCode;
    private Intent mResultData;
    private boolean mFinishing;
    private boolean mStoped;
    private boolean mAnimating;

    public void setPresenter(P presenter) {
        mPresenter = presenter;
    }

    public P getPresenter() {
        return mPresenter;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // mControl stays null when the activity is not an ActivityBase.
        if (context instanceof ActivityBase) {
            mControl = ((ActivityBase) context).getWindowControl();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so theme changes reach the screen for its
        // whole life, including times when it has no view.
        ThemeManager.getInstance().registerListener(this);
        // A presenter must be set before onCreate to receive this call. One set later misses it.
        if (mPresenter != null) {
            mPresenter.onCreate(savedInstanceState);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The title bar is set up before the presenter's onViewCreated, so the presenter finds it
        // already filled.
        initToolbar(view);
        if (mPresenter != null) {
            mPresenter.onViewCreated(view, savedInstanceState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        mStoped = false;
        // Night mode is reapplied on every start, so a switch made while the screen was stopped
        // still shows.
        if (com.torbedor.iReader.app.GlobalObserver.getInstance().isNight()) {
            onThemeChanged(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mPresenter != null) {
            mPresenter.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mPresenter != null) {
            mPresenter.onPause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        mStoped = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mPresenter != null) {
            mPresenter.onDestroyView();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ThemeManager.getInstance().unregisterListener(this);
        if (mPresenter != null) {
            mPresenter.onDestroy();
        }
    }

    /** Finds the title bar in the screen's view, gives it the back button and lets the screen fill it. */
    protected void initToolbar(View view) {
        View bar = view.findViewById(R.id.public_top);
        // Without a ZYToolbar under that id, mToolbar stays null and assembleToolbar is not
        // called.
        if (!(bar instanceof ZYToolbar)) {
            return;
        }
        mToolbar = (ZYToolbar) bar;
        mToolbar.setNavigationIcon(android.support.v7.appcompat.R.drawable.abc_ic_ab_back_material);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNavigationClick(v);
            }
        });
        mToolbar.setOnMenuItemClickListener(new android.support.v7.widget.Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(android.view.MenuItem item) {
                return onToolMenuItemClick(item);
            }
        });
        // Called last, so a menu listener that a subclass sets here replaces the one set above.
        assembleToolbar();
    }

    /** Fills the title bar (title, menu); called once it is found. */
    public void assembleToolbar() {
    }

    public void onNavigationClick(View view) {
        // The back arrow acts like the back key: the screen's own handling first, otherwise it
        // closes.
        if (!onBackPress()) {
            finish();
        }
    }

    /** True when the screen used the back press itself. */
    public boolean onBackPress() {
        return false;
    }

    public View findViewById(int id) {
        View v = getView();
        // Null before the view exists and after it is destroyed.
        return v == null ? null : v.findViewById(id);
    }

    public Handler getHandler() {
        Activity a = getActivity();
        // Falls back to the app's current handler outside an ActivityBase.
        return a instanceof ActivityBase ? ((ActivityBase) a).getHandler() : APP.getCurrHandler();
    }

    public boolean handleMessage(Message msg) {
        return mPresenter != null && mPresenter.handleMessage(msg);
    }

    public CoverFragmentManager getCoverFragmentManager() {
        Activity a = getActivity();
        return a instanceof ActivityBase ? ((ActivityBase) a).getCoverFragmentManager() : null;
    }

    /** Closes this screen: off the cover fragments, or the activity when it is not one of them. */
    public void finish() {
        // Marked before closing, so isFinishing already answers true while the screen animates
        // out. The flag is never cleared.
        mFinishing = true;
        CoverFragmentManager cfm = getCoverFragmentManager();
        // Only a screen on the cover fragments is closed there. Any other screen finishes the
        // whole activity.
        if (cfm != null && cfm.contains(this)) {
            cfm.finishFragmentWithAnimation(this);
        } else if (getActivity() != null) {
            getActivity().finish();
        }
    }

    public boolean isFinishing() {
        // True once finish was called, when detached, or when the activity itself is finishing.
        return mFinishing || getActivity() == null || getActivity().isFinishing();
    }

    public boolean isStoped() {
        return mStoped;
    }

    /** Whether this screen is the one on top and visible. */
    public boolean isShowing() {
        CoverFragmentManager cfm = getCoverFragmentManager();
        // A screen on the cover fragments counts as showing only when it is the top one. A screen
        // outside them needs only to be resumed and not hidden.
        return isResumed() && !isHidden() && (cfm == null || !cfm.contains(this) || cfm.getTopFragment() == this);
    }

    /**
     * Kept on the screen and read through the package-level getters below, to be handed on when it
     * finishes.
     */
    public void setResult(int resultCode, Intent data) {
        mResultCode = resultCode;
        mResultData = data;
    }

    int getResultCode() {
        return mResultCode;
    }

    Intent getResultData() {
        return mResultData;
    }

    /** The result of a screen started with startFragmentForResult, when it finishes. */
    protected void onFragmentResult(int requestCode, int resultCode, Intent data) {
    }

    public void replaceFragment(BaseFragment oldFragment, BaseFragment newFragment) {
        CoverFragmentManager cfm = getCoverFragmentManager();
        // Does nothing without a cover fragment manager. The new screen starts before the old one
        // closes.
        if (cfm != null) {
            cfm.startFragment(newFragment);
            cfm.finishFragmentWithAnimation(oldFragment);
        }
    }

    /** The anim of this screen's entering (true) or leaving. */
    protected int onCreateAnimation(boolean enter) {
        return enter ? R.anim.push_left_in : R.anim.push_right_out;
    }

    protected boolean enableGesture() {
        return true;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Only an entering transition with a resource gets the listener. Leaving, or no animation,
        // falls back to the default.
        if (!enter || nextAnim == 0 || getActivity() == null) {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
        // nextAnim may name a window animation style rather than an anim. Its windowEnterAnimation
        // is used, and a style without one falls back to the default.
        if ("style".equals(getResources().getResourceTypeName(nextAnim))) {
            // A window animation style: its enter animation.
            android.content.res.TypedArray a = getActivity().obtainStyledAttributes(nextAnim,
                    new int[]{android.R.attr.windowEnterAnimation});
            nextAnim = a.getResourceId(0, 0);
            a.recycle();
            if (nextAnim == 0) {
                return super.onCreateAnimation(transit, enter, nextAnim);
            }
        }
        Animation a = AnimationUtils.loadAnimation(getActivity(), nextAnim);
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // mAnimating is true only between the start and the end of the entering animation.
                mAnimating = true;
                onAnimation(true);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mAnimating = false;
                onAnimation(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        return a;
    }

    /** The entering animation started (true) or ended (false). */
    public void onAnimation(boolean animating) {
    }

    public boolean isAnimating() {
        return mAnimating;
    }

    public boolean getIsImmersive() {
        Activity a = getActivity();
        return a instanceof ActivityBase && ((ActivityBase) a).isTransparentStatusBarAble();
    }

    public boolean isTranslucentStatus() {
        return getIsImmersive();
    }

    public boolean needsetFitsSystemWindows() {
        // The screen fits system windows only when the status bar is not see-through.
        return !getIsImmersive();
    }

    public void onSmoothScrollToTop() {
    }

    public void onNightChanged() {
        onThemeChanged(true);
    }

    public void addThemeView(View view) {
        // An entry with no attribute is not restyled. On a theme change the view is only told, and
        // only if it listens for themes.
        mThemeViews.add(new Object[]{view, null, 0});
    }

    /** A view whose attribute ("background", "paddingBottom", "textColor") follows the skin. */
    public void addThemeView(View view, String attr, int resId) {
        mThemeViews.add(new Object[]{view, attr, resId});
        // Applied at once so the view matches the current skin before any change arrives.
        applyTheme(view, attr, resId);
    }

    private void applyTheme(View view, String attr, int resId) {
        ThemeManager tm = ThemeManager.getInstance();
        // Unknown attributes are ignored, and so is textColor on a view that is not a TextView.
        if ("background".equals(attr)) {
            view.setBackgroundDrawable(tm.getDrawable(resId));
        } else if ("paddingBottom".equals(attr)) {
            // Only the bottom padding follows the skin; the other sides are kept.
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), tm.getDimensionPixelSize(resId));
        } else if ("textColor".equals(attr) && view instanceof android.widget.TextView) {
            ((android.widget.TextView) view).setTextColor(tm.getColor(resId));
        }
    }

    @Override
    public void onThemeChanged(boolean refreshAll) {
        if (mToolbar != null) {
            mToolbar.onThemeChanged(refreshAll);
        }
        for (Object[] t : mThemeViews) {
            View v = (View) t[0];
            if (t[1] != null) {
                // Entries with an attribute are re-read from the skin. The others are passed the
                // change.
                applyTheme(v, (String) t[1], (Integer) t[2]);
            } else if (v instanceof OnThemeChangedListener) {
                ((OnThemeChangedListener) v).onThemeChanged(refreshAll);
            }
        }
    }

    public void showProgressDialog(String msg, APP.OnDialogCancelListener listener, Object obj) {
        APP.showProgressDialog(getActivity(), msg, listener, obj);
    }

    public void showProgressDialog(String msg, APP.OnDialogCancelListener listener) {
        APP.showProgressDialog(getActivity(), msg, listener, null);
    }

    public void hideProgressDialog() {
        APP.hideProgressDialog();
    }

    /** The page's floating view, if it has one (the store moves it with its header). */
    public com.torbedor.iReader.ui.view.FloatView mFloatView;

    // ---- the bookshelf ----

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The presenter saves its state into the same bundle.
        if (mPresenter != null) {
            mPresenter.onSaveInstanceState(outState);
        }
    }

    // Keys and touches that the activity hands to its fragment first (the reader's); true when taken.

    public boolean dispatchKeyEvent(android.view.KeyEvent event) {
        return false;
    }

    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        return false;
    }

    public boolean onKeyUp(int keyCode, android.view.KeyEvent event) {
        return false;
    }

    /**
     * false lets the activity handle the event as usual.
     */
    public boolean dispatchTouchEvent(android.view.MotionEvent ev) {
        return false;
    }

    // The app's local broadcasts that a screen listens for while it is attached (getIntentFilter).

    private android.content.BroadcastReceiver mLocalReceiver;

    /** The actions to listen for; none by default. */
    protected android.content.IntentFilter getIntentFilter() {
        // null means no receiver is registered.
        return null;
    }

    protected void handlerReceive(android.content.Context context, android.content.Intent intent) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        android.content.IntentFilter filter = getIntentFilter();
        // The null check keeps a repeated onActivityCreated from registering a second receiver.
        if (filter != null && mLocalReceiver == null) {
            mLocalReceiver = new android.content.BroadcastReceiver() {
                @Override
                public void onReceive(android.content.Context context, android.content.Intent intent) {
                    handlerReceive(context, intent);
                }
            };
            com.torbedor.iReader.plugin.PluginRely.registerReceiverLocalBroadcast(mLocalReceiver, filter);
        }
    }

    @Override
    public void onDetach() {
        // Pairs with onActivityCreated. The field is cleared so a later attach registers again.
        if (mLocalReceiver != null) {
            com.torbedor.iReader.plugin.PluginRely.unregisterReceiverLocalBroadcast(mLocalReceiver);
            mLocalReceiver = null;
        }
        super.onDetach();
    }

    // ---- the cloud shelf and notes ----

    /** Whether the screen shows a title bar (public_top) of its own. */
    protected boolean isUseToolbar() {
        return false;
    }

    /** A tap on an item of the title bar's menu; true when the screen used it. */
    public boolean onToolMenuItemClick(android.view.MenuItem item) {
        return false;
    }

    /** The menu key or the title bar's menu button: true when the screen opened a menu of its own. */
    public boolean onMenuOpened() {
        return false;
    }

    /** Whether the screen may be dropped and made again when memory runs low. */
    public boolean canRecyle() {
        return true;
    }
}
