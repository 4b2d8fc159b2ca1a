/*
 * Shows a full-screen splash ad on top of the app. start or startWithBook passes position, screen
 * type and book extras in the intent. onCreate installs the ad plugin and builds the ad view
 * through AdProxy, and onAttachedToWindow loads the ad. The screen then waits for messages on its
 * handler: 15 dismisses it, opening the ad's intent if there is one; 24 reloads; 22 finishes after
 * a delay; 2 shows a message. The stopped flag, set by the lifecycle, decides whether a dismissal
 * is acted on or deferred until the screen is visible again.
 */
package com.vellelor.iReader.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.vellelor.iReader.shiguang.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.WidgetHelper;

public class ShowAdActivity extends ActivityBase {

    /**
     * isAdTimeout compares this value, 120000 ms or two minutes, with the time since startTime.
     */
    public static long adTimeout = 120000L; //广告超时时间
    private boolean stopped;

    /**
     * With the value 0, the delay computed in message 15 is never positive and dismissal is
     * immediate. With 3000, dismissing 1200 ms after creation would be reposted with an 1800 ms
     * delay.
     */
    private long minSplashTime = 0L;// 最小展示时间
    private long createTime; // 启动开屏的时候时间，用于计算最小可显示时间

    public static long startTime = 0L;

    private IAdView adView;
    private AdProxy adProxy;

    private String positionId;
    private String bookId;
    private String bookName;
    private String screenType;
    /**
     * Every message posted by the ad view or by this class goes through onHandleMessage.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            onHandleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it applies to the window when it is first
        // built.
        setTheme(R.style.welcome_style_onCreate);
        createTime = System.currentTimeMillis();
        startTime = System.currentTimeMillis();

        super.onCreate(savedInstanceState);
        PluginManager.installAdPlugin();
        adProxy = ProxyFactory.createProxy(AdProxy.class);
        // Without an AdProxy there is nothing to show, so the screen closes at once.
        if (adProxy == null) {
            finish();
            return;
        }

        if (getIntent() != null) {
            positionId = getIntent().getStringExtra("position_id");
            screenType = getIntent().getStringExtra("screen_type");
            bookId = getIntent().getStringExtra("book_id");
            bookName = getIntent().getStringExtra("book_name");
        }

        adView = adProxy.getAdView(this, handler, "SCREEN");
        LOG.d("ad2 welcome2 mWelcomeAdView instanceof View " + (adView instanceof View));
        // The ad view becomes the content view below, so anything that is not a View ends the
        // screen here.
        if (!(adView instanceof View)) {
            finish();
            return;
        }
        Bundle extras = new Bundle();
        extras.putBoolean("is_hot_start", true);
        extras.putString("screen_type", screenType);
        // start passes empty strings, so these checks mean plain starts send no book extras to the
        // ad.
        if (!TextUtils.isEmpty(bookId)) {
            extras.putString("book_id", bookId);
        }
        if (!TextUtils.isEmpty(bookName)) {
            extras.putString("book_name", bookName);
        }
        adView.setExtras(extras);
        setContentView((View) adView);
        setContentView((View) adView);
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getWindow().getDecorView().setBackgroundDrawable(null);
        stopped = false;
        mCurrentTime = System.currentTimeMillis();
        LOG.d("ad2 welcome2 onCreate");
    }

    @Override
    protected boolean isSupportTranslucentBar() {
        return false;
    }

    @Override
    protected boolean isEnableGuesture() {
        return false;
    }

    @Override
    protected boolean isSupportStartShowAd() {
        return false;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        initAndLoadAd();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // APP.welcomeActivity points at this screen while it is shown, and finish clears it.
        APP.welcomeActivity = this;
        mCurrentTime = System.currentTimeMillis();
        if (adView == null) {
            finish();
        }
        // isEnterAd being true on resume makes the screen close. When the user comes back, the
        // splash is not shown again.
        if (adView != null && adView.isEnterAd()) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mCurrentTime = System.currentTimeMillis();
    }

    private void initAndLoadAd() {
        adView.initAdManager();
        // If the load does not start, the screen is dismissed after 3000 ms using the same message
        // as a timeout.
        if (!adView.loadAd()) {
            handler.sendEmptyMessageDelayed(15, 3000L);
        }
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A screen that went through onStop is dismissed as soon as it becomes visible again,
        // instead of showing a stale ad.
        if (stopped) {
            stopped = false;
            handler.sendEmptyMessage(15);
        }
    }

    @Override
    public boolean isStoped() {
        return stopped;
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;
        // Pending dismissals are dropped while stopped, and onStart sends a fresh one.
        handler.removeMessages(15);
        mCurrentTime = System.currentTimeMillis();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adView != null) {
            adView.onDestroy();
        }
    }

    @Override
    protected void onHandleMessage(Message msg) {
        switch (msg.what) {
            case 15:
                // 广告超时
                if (adView.isClickableAd()) {
                    handler.removeMessages(15);
                    break;
                }
                if (!stopped) {
                    long splashLen = System.currentTimeMillis() - createTime;// 当前开屏时长
                    // The remaining delay is clamped at 0. The message is reposted only when the
                    // minimum display time has not passed yet.
                    long delayed = minSplashTime - splashLen;// 距离最小展示时间还差多久
                    if (delayed < 0) {
                        delayed = 0;
                    }
                    if (delayed > 0) {
                        handler.sendEmptyMessageDelayed(15, delayed);
                        break;
                    }
                    // The ad listener is detached before leaving, and the ad's follow-up intent,
                    // if there is one, is launched before the screen finishes.
                    adView.cancelAdListener();
                    if (adView.getIntent() != null) {
                        startActivity(adView.getIntent());
                    }
                    finish();
                }
                break;
            case 2:
                WidgetHelper.showMessage((String) msg.obj);
                break;

            case 24:
                // 重新加载广告
                if (!adView.loadAd()) {
                    handler.sendEmptyMessage(15);
                }
                break;
            case 22:
                long delay;
                // arg1 is the delay in milliseconds. Zero or negative values finish on the next
                // handler turn.
                if (msg.arg1 > 0) {
                    delay = msg.arg1;
                } else {
                    delay = 0;
                }
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, delay);
                break;
        }
    }

    @Override
    public void finish() {
        super.finish();
        APP.welcomeActivity = null;
        // Passing 0, 0 disables the exit animation, so the splash disappears with no transition.
        this.overridePendingTransition(0, 0);
    }

    @Override
    public void startActivityForResult(Intent paramIntent, int paramInt) {
        Intent broadIntent = new Intent();
        // Before launching, the target's extras and whether it names a component are broadcast
        // under the action "startActivity".
        broadIntent.putExtras(paramIntent);
        broadIntent.putExtra("hasComponent", paramIntent.getComponent() != null);
        broadIntent.setAction("startActivity");
        ActionManager.sendBroadcast(broadIntent);
        super.startActivityForResult(paramIntent, paramInt);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // 屏蔽返回按键
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // The Back key is consumed, both down and up, so the user cannot leave the splash with
            // it.
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    public static void start(Activity activity, String positionId, String screenType) {
        startWithBook(activity, positionId, screenType, "", "");
    }

    /**
     * 开启广告，附带bookId和bookName。
     */
    public static void startWithBook(Activity activity, String positionId, String screenType, String bookId, String bookName) {

        if (activity != null) {
            Intent it = new Intent(activity, ShowAdActivity.class);
            it.putExtra("position_id", positionId);
            it.putExtra("screen_type", screenType);
            it.putExtra("book_id", bookId);
            it.putExtra("book_name", bookName);
            activity.startActivity(it);
            Util.overridePendingTransition(activity, 0, 0);
        }
    }

    public static boolean isAdTimeout() {
        long now = System.currentTimeMillis();
        // The check is true only when more than adTimeout ms have passed since the last onCreate
        // set startTime. For example, 130000 ms later is true and 100000 ms later is false.
        if (now - startTime > adTimeout) {
            return true;
        }
        return false;
    }
}
