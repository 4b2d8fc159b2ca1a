package com.vellelor.iReader.ui.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.vellelor.iReader.shiguang.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.reflect.TypefaceManager;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.BindingCallback;
import com.torbedor.iReader.account.ExperienceUploader;
import com.torbedor.iReader.account.PlatformLogin;
import com.torbedor.iReader.account.AccountRequestBase;
import com.torbedor.iReader.ad.AdSwitch;
import com.torbedor.iReader.adThird.GdtActionTracker;
import com.torbedor.iReader.adThird.ReYunTracker;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.BookNotePresenter;
import com.torbedor.iReader.app.AppStateHelper;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.cloud3.ui.CloudSyncState;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.fileDownload.apk.ApkDownloader;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.module.proxy.AccountProxy;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.plugin.PluginClassLoader;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.PluginResources;
import com.torbedor.iReader.plugin.service.PluginServiceHelper;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Font.FontNameResolver;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.Toaster;
import ct.PermissionChecker;
import eq.StartupHelper;
import privilege.PrivilegeManager;
import theme.ThemeHelper;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Set;

/**
 * 1、显示启动封面广告页
 * 2、初始化全局
 */

public class WelcomeActivity extends Activity implements GlobalObserver.NightChangeObserver {

    public final static String NEED_START_BOOK_SHELF = "needStartBookShelf";

    /**
     * 是否进入后台
     */
    public static boolean sPaused;
    /**
     * 异步登录
     */
    private static final int TASK_LOGIN = 1;
    /**
     * 广告投放
     */
    private static final int TASK_SPLASH = 1 << 1;
    /**
     * Required from onCreate onward; the background thread in startMainInit sets its finish bit
     * once APP.initAPPOnWelcome returns.
     */
    private static final int TASK_INIT = 1 << 2;
    /**
     * While this bit is in mTodoTaskFlag but not yet in mFinishTaskFlag,
     * showTipOrRequestPermissions shows the agreement dialog instead of checking permissions;
     * confirming the dialog sets the finish bit.
     */
    private static final int TASK_AGREEMENT = 1 << 3;
    /**
     * Starts as the intent that launched this activity. The init thread replaces it with a
     * bookshelf intent that carries the original data and extras, and message 15 opens it when the
     * ad view supplies no intent of its own.
     */
    private Intent mLaunchIntent;
    /**
     * Keeps message 15 from opening the target twice; onRestart clears it when the bookshelf is no
     * longer showing.
     */
    private boolean mOpenedBookShelf;
    /**
     * Makes startMainInit run only once, because both showTipOrRequestPermissions and
     * mPermissionCallback can reach it.
     */
    private boolean mMainInitStarted;
    /**
     * 任务全部完成时界面已停止，恢复后需进入书架
     */
    private boolean mPendingSplash;
    /**
     * Either the ad plugin's view or the fallback WelcomeAdView; it is set on every onCreate path
     * that does not finish at once.
     */
    private IAdView mAdView;
    private AdProxy mAdProxy;
    private AccountProxy mAccountProxy;
    private AlertDialogController mDialogController;
    /**
     * Bits of completed tasks; written from the main thread, the init thread and the login
     * callback.
     */
    private int mFinishTaskFlag;
    /**
     * Bits of tasks that must complete before leaving. For example, with INIT|SPLASH = 6 to do and
     * only INIT = 4 finished, 4 & 6 = 4 ≠ 6, so the screen waits; once SPLASH is set, 6 & 6 = 6
     * and the target opens.
     */
    private int mTodoTaskFlag;
    private BroadcastReceiver mOpenBookShelfReceiver;

    /**
     * 处理加载完成消息队列
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            handleWelcomeMessage(msg);
        }
    };

    /**
     * 欢迎界面停留时间 控制onRestart中停留时间长逻辑
     */
    long mLastPauseTime;

    public WelcomeActivity() {
        mLastPauseTime = 0;
        mPendingSplash = false;
        mFinishTaskFlag = 0;
        mTodoTaskFlag = 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LOG.time("welcome onCreate");

        // The welcome style is set before super.onCreate so the window is created with it.
        setTheme(R.style.welcome_style_onCreate);

        ShowAdActivity.startTime = System.currentTimeMillis();
        super.onCreate(savedInstanceState);

        // When the launch intent carries the 0x400000 flag bit and is a launcher intent, the
        // activity finishes at once, without registering itself or building any views.
        if ((getIntent() != null) && (getIntent().getFlags() & 0x400000) != 0
                && isLauncherIntent(getIntent())) {
            finish();
        } else {
            registerAsCurrentActivity();

            mAccountProxy = ProxyFactory.createProxy(AccountProxy.class);
            mAccountProxy.loadAccount();

            // The ad plugin is installed before AdProxy is created. If the proxy is null, or its
            // view is not a View, the fallback view is used so setContentView always receives a
            // View.
            PluginManager.installAdPlugin();
            mAdProxy = ProxyFactory.createProxy(AdProxy.class);
            if (mAdProxy != null) {
                mAdView = mAdProxy.getAdView(this, mHandler, "SCREEN");
            }
            if (!(mAdView instanceof View)) {// 加载广告出现问题时，就走默认的欢迎页
                mAdView = new WelcomeAdView(this, mHandler);
            }
            LOG.d("ad2 welcome oncreate mWelcomeAdView: " + mAdView);
            mAdView.startNightAnim();
            setContentView((View) mAdView);

            // A transparent window background and an empty decor background leave the ad view as
            // the only thing drawn.
            getWindow().setBackgroundDrawable(new ColorDrawable(0));
            getWindow().getDecorView().setBackgroundDrawable(null);
            mStopped = false;
            mLaunchIntent = getIntent();

            ThemeHelper.apply(this, true);
            GlobalObserver.getInstance().registerNightChangeObserver(this);
            // This is the only task bit added here. SPLASH is added later by startMainInit and
            // LOGIN by the init thread.
            mTodoTaskFlag |= TASK_INIT;
            // The same receiver instance is unregistered in onDestroy.
            PluginRely.registerReceiverLocalBroadcast(getOpenBookShelfReceiver(), new IntentFilter("splashView.command.openBKS"));
        }
    }

    @NonNull
    private BroadcastReceiver getOpenBookShelfReceiver() {
        if (mOpenBookShelfReceiver == null) {
            mOpenBookShelfReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent != null && !TextUtils.isEmpty(intent.getAction()) && intent.getAction().equals("splashView.command.openBKS")) {
                        LOG.I("lyy_ad", "welcome-->收到了打开书架的广播");
                        PluginRely.sendLocalBroadcast(new Intent("welcome.command.receive.openBKS"));
                    }
                }
            };
        }
        return mOpenBookShelfReceiver;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        showTipOrRequestPermissions();
    }

    public Handler getHandler2() {
        return mHandler;
    }

    /**
     * Set in onStop and cleared in onCreate and onStart; message 15 checks it and postpones
     * opening the target while it is set.
     */
    private boolean mStopped;

    @Override
    protected void onStart() {
        super.onStart();
        registerAsCurrentActivity();
        if (mStopped) {
            mStopped = false;
            String[] permissions = PermissionChecker.getLostPermissions(PermissionChecker.REQUIRED_PERMISSIONS);
            if (permissions == null || permissions.length == 0) {//没有缺权限
                if ((mFinishTaskFlag & mTodoTaskFlag) == mTodoTaskFlag) {
                    mHandler.sendEmptyMessage(15);
                } else {
                    showTipOrRequestPermissions();
                }
            } else if (permissions.length > 0) {//有缺权限
                // Permissions are requested again unless the agreement dialog is still pending; in
                // that case the dialog flow handles them.
                if ((mTodoTaskFlag & TASK_AGREEMENT) != TASK_AGREEMENT
                        || (mFinishTaskFlag & TASK_AGREEMENT) == TASK_AGREEMENT) {
                    //一，需要对话框完成但已经完成,即开过app后,权限又被主动取消
                    //二，不需对话框完成的,权限有删减
                    PermissionChecker.requestPermissions(permissions, null);
                }
            }
        }
    }

    public boolean isStopped() {
        return mStopped;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        registerAsCurrentActivity();
        if (mOpenedBookShelf && !ActivityBookShelf.isShowing) {
            mOpenedBookShelf = false;
            mFinishTaskFlag |= TASK_SPLASH;
        }
        long times = System.currentTimeMillis() - mLastPauseTime;
        // 任务完成时界面曾停止，或初始化已完成且离开超过5.5秒，则结束闪屏
        if (mPendingSplash || times > 5500 && ((mFinishTaskFlag & TASK_INIT) == TASK_INIT)) {
            mHandler.sendEmptyMessage(22);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        sPaused = false;
        registerAsCurrentActivity();
        LOG.E("splash", "welcome onResume");
        initThirdPartyAds();
        // When the ad view reports that the user entered through the ad and the bookshelf is not
        // showing, the bookshelf is opened directly, with the fromActivityWeb extra.
        if (mAdView.isEnterAd() && !ActivityBookShelf.isShowing) {
            //进入书架
            Intent intent = new Intent(this, ActivityBookShelf.class);
            intent.putExtra("fromActivityWeb", true);
            startActivity(intent);
            Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        StartupHelper.flush();
    }

    /**
     * From API 23 on, permissions are granted at runtime, so the app start is logged only when no
     * required permission is missing; on older versions they are granted at install, so it is
     * always logged.
     */
    private void initThirdPartyAds() {
        if (Build.VERSION.SDK_INT >= 23) {
            String[] permissions = PermissionChecker.getLostPermissions(PermissionChecker.REQUIRED_PERMISSIONS);
            if (permissions == null || permissions.length == 0) {//没有缺权限
                GdtActionTracker.logAppStart();
            }
        } else {
            GdtActionTracker.logAppStart();
        }
    }

    @Override
    protected void onPause() {
        LOG.E("splash", "welcome onPause");
        sPaused = true;
        // The system bar heights are measured here, and the pause time is recorded for the
        // 5.5-second rule in onRestart.
        initSystemBarHeights();
        super.onPause();

        mLastPauseTime = System.currentTimeMillis();
    }

    @Override
    protected void onStop() {
        // Removing any pending message 15 keeps the target from opening while the activity is
        // stopped; onStart and onRestart send it again.
        super.onStop();
        mStopped = true;
        mHandler.removeMessages(15);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mAdView is null when onCreate finished early, so this check covers that path.
        if (mAdView != null) {
            mAdView.onDestroy();
        }
        if (mOpenBookShelfReceiver != null) {
            PluginRely.unregisterReceiverLocalBroadcast(mOpenBookShelfReceiver);
        }
        unregisterCurrentActivity();
        GlobalObserver.getInstance().unRegisterNightChangeObserver(this);
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        //记录默认导航栏颜色
        if (hasFocus) {
            // Window.getNavigationBarColor exists only from API 21.
            if (Build.VERSION.SDK_INT >= 21) {
                SystemBarUtil.setDefaultNavigationBarColor(getWindow().getNavigationBarColor());
            }
        }
    }


    /**
     * The welcome state machine. Message 2 shows a toast, 15 checks the task masks, 22 marks the
     * splash done, and 24 tries to load an ad and otherwise counts the splash as done.
     */
    protected void handleWelcomeMessage(Message msg) {
        switch (msg.what) {
            case 2://显示提示
                Toaster.show((String) msg.obj);
                break;

            case 15://检查任务是否全部完成
                LOG.E("gzgz", "mWelcomeAdView.isClickableAd()= " + mAdView.isClickableAd());
                //点击广告后,定时器和计时器都要暂停
                if (mAdView.isClickableAd()) {
                    mHandler.removeMessages(15);
                    break;
                }
                LOG.I("gzgz", "mTodoTaskFlag= " + mTodoTaskFlag + "     mFinishTaskFlag=" + mFinishTaskFlag);
                if ((mFinishTaskFlag & mTodoTaskFlag) == mTodoTaskFlag) {
                    // If all tasks finish while the activity is stopped, the outcome is remembered
                    // so that onRestart sends message 22 and retries.
                    if (mStopped) {
                        mPendingSplash = true;
                        break;
                    }
                    mAdView.cancelAdListener();
                    if (!mOpenedBookShelf) {
                        mOpenedBookShelf = true;
                        // The ad view's intent takes priority; otherwise mLaunchIntent is used,
                        // and only in that fallback case is the transition animation turned off.
                        Intent intent = mAdView.getIntent();
                        AppStateHelper.openTarget(this, intent == null ? mLaunchIntent : intent);
                        if (intent == null)
                            overridePendingTransition(0, 0);

                        // Finishing is delayed by 1000 ms on the application handler and happens
                        // only if APP.welcomeActivity is still set, which is then cleared so later
                        // posts do nothing.
                        IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (APP.welcomeActivity != null) {
                                    finish();
                                    APP.welcomeActivity = null;
                                }
                            }
                        }, 1000);
                    }
                }
                break;

            case 22://闪屏结束
                LOG.E("gzgz", "MSG_SHOW_DYNA_SPLASH ");
                mFinishTaskFlag |= TASK_SPLASH;
                mHandler.sendEmptyMessage(15);
                break;

            case 24://无广告 只显示静态闪屏
                // When loadAd returns false there is no ad to wait for, so the splash bit is set
                // and the check runs again at once.
                if (!mAdView.loadAd()) {
                    mFinishTaskFlag |= TASK_SPLASH;
                    mHandler.sendEmptyMessage(15);
                }
                break;

            default:
                break;
        }
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Both the down and up events of Back are consumed, so the user cannot leave the welcome
        // screen.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {//在欢迎页面禁止返回键
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Called from onCreate, onStart, onRestart, onResume and the permission-denied path, so APP
     * always points at this screen while it is in front.
     */
    private void registerAsCurrentActivity() {
        APP.setCurrActivity(this);
        APP.welcomeActivity = this;
    }

    /**
     * True only for ACTION_MAIN with CATEGORY_LAUNCHER; a null intent yields an empty action and
     * returns false.
     */
    private boolean isLauncherIntent(Intent intent) {
        String action = intent == null ? "" : intent.getAction();
        Set<String> categories = intent == null ? null : intent
                .getCategories();
        return !StringUtil.isEmpty(action)
                && action.equals(Intent.ACTION_MAIN)
                && ((categories != null) && categories
                .contains(Intent.CATEGORY_LAUNCHER));
    }

    /**
     * Clears the current activity only if it is still this one, so a newer activity that
     * registered later is left in place.
     */
    private void unregisterCurrentActivity() {
        if (APP.getCurrActivity() == this)
            APP.setCurrActivity(null);
    }

    /**
     * 初始化状态栏和底部导航栏高度
     */
    private void initSystemBarHeights() {
        try {
            if (IMenu.MENU_HEAD_HEI == 0) {
                IMenu.MENU_HEAD_HEI = Util.getStatusBarHeight();
                IMenu.MENU_FOOT_HEI = Util.getBottomStatusHeight(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Has two phases. First, if the agreement is required and not yet done, one dialog is shown at
     * a time. After that, missing permissions are requested, or startMainInit runs when none are
     * missing.
     */
    private void showTipOrRequestPermissions() {
        if ((mTodoTaskFlag & TASK_AGREEMENT) == TASK_AGREEMENT
                && (mFinishTaskFlag & TASK_AGREEMENT) != TASK_AGREEMENT) {
            if (mDialogController == null || !mDialogController.isShowing()) {
                mDialogController = ShelfHideCallback.showDialog(this,
                        APP.getString(R.string.tanks_tip),
                        APP.getString(R.string.do_not_prompt),
                        APP.getString(R.string.btn_cancel),
                        APP.getString(R.string.btn_ok), new IDefaultFooterListener() {
                            @Override
                            public void onEvent(int event, Object msg) {
                                // msg carries the checkbox state; null counts as unchecked.
                                boolean isChecked = (msg == null) ? false : (boolean) msg;
                                // Event 11 counts as acceptance: it stores the preference if the
                                // box was checked, sets the agreement bit and re-enters to reach
                                // the permission phase. Any other event finishes the activity.
                                if (event == 11) {
                                    if (isChecked) {
                                        ShelfHideCallback.saveHidePreference();
                                    }
                                    ShelfHideCallback.dontShowAgain = true;
                                    mFinishTaskFlag |= TASK_AGREEMENT;
                                    showTipOrRequestPermissions();
                                } else {
                                    finish();
                                }
                            }
                        });
            }
        } else {
            String[] permissions = PermissionChecker.getLostPermissions(PermissionChecker.REQUIRED_PERMISSIONS);
            if (permissions != null && permissions.length > 0) {
                // The request is made 100 ms later. When shouldShowRationale is true, permissions
                // are requested directly with mPermissionCallback; otherwise the Runnable form is
                // used, and its Runnable makes that same request.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (PermissionChecker.shouldShowRationale(WelcomeActivity.this, PermissionChecker.REQUIRED_PERMISSIONS)) {
                            PermissionChecker.requestPermissions(permissions, 0, mPermissionCallback);
                        } else {//应用弹框不会再弹提示,需要主动开启权限，
                            PermissionChecker.requestPermissions(permissions, new Runnable() {
                                @Override
                                public void run() {
                                    PermissionChecker.requestPermissions(permissions, 0, mPermissionCallback);
                                }
                            });
                        }
                    }
                }, 100);
            } else {
                startMainInit();
            }
        }
    }

    /**
     * The setup steps run on the calling thread first. Splash eligibility is decided next, and the
     * remaining work runs on a background thread that sets TASK_INIT and sends message 15.
     */
    private void startMainInit() {
        if (mMainInitStarted) {
            return;
        }
        mMainInitStarted = true;
        //记录设备信息
        Device.init();
        ConfigMgr.getInstance().getGeneralConfig();
        Account.getInstance().checkLoginState(APP.getAppContext(), null);
        PrivilegeManager.getInstance().refresh();
        if (PluginRely.isLoginSuccess()) {
            ExperienceUploader.getInstance().startSync(Account.getInstance().getUserName());
        }
        APP.initAdManager();
        ReYunTracker.init();
        //请求并更新广告策略
        if (mAdProxy != null) {
            // Ad strategies for three placements are loaded for the current account user name.
            mAdProxy.loadAdStrategy(mAccountProxy.getUserName(), "SCREEN");
            mAdProxy.loadAdStrategy(mAccountProxy.getUserName(), "READEND");
            mAdProxy.loadAdStrategy(mAccountProxy.getUserName(), "PAGES");
        }

        // 判断冷启动
        SPHelper sp = SPHelper.getInstance();
        // HAS_STARTED_APP is true when any iReader_version string is stored, meaning the app has
        // been started before.
        sp.setBoolean("HAS_STARTED_APP", !TextUtils.isEmpty(sp.getString("iReader_version", "")));

        // The splash is enabled only when the app was launched from the launcher, the stored
        // version equals Device.APP_UPDATE_VERSION, and AdSwitch is enabled.
        boolean enableSplash = isLauncherIntent(mLaunchIntent)
                && sp.getString("iReader_version", "")
                .equals(Device.APP_UPDATE_VERSION);
        LOG.I("LOG", "enableSplash:" + enableSplash);
        if (enableSplash && AdSwitch.isEnabled()) {
            enableSplash = true;
        } else {
            enableSplash = false;
        }
        LOG.d("ad2 welcome init enableSplash: " + enableSplash);
        if (enableSplash) {
            // SPLASH becomes required, but if loadAd fails at once its finish bit is set
            // immediately so it does not block leaving.
            mTodoTaskFlag |= TASK_SPLASH;
            if (!mAdView.loadAd()) {
                mFinishTaskFlag |= TASK_SPLASH;
            }
        }

        Util.isMIUI();
        Util.isFlyme();

        //其它初始化同步放入线程中
        new Thread(new Runnable() {
            @Override
            public void run() {
                Uri uri = null;
                Bundle extras = null;
                String alipay_uid = "";
                String alipay_auth = "";
                if (mLaunchIntent != null) {
                    uri = mLaunchIntent.getData();
                    extras = mLaunchIntent.getExtras();
                    alipay_uid = mLaunchIntent.getStringExtra("alipay_user_id");
                    alipay_auth = mLaunchIntent.getStringExtra("auth_code");
                }

                mLaunchIntent = new Intent(WelcomeActivity.this, ActivityBookShelf.class);
                if (null != uri) {
                    mLaunchIntent.setData(uri);
                }
                if (null != extras) {
                    mLaunchIntent.putExtras(extras);
                }
                // With CLEAR_TOP and SINGLE_TOP together, an existing bookshelf instance on the
                // task receives the intent instead of a new one being created.
                mLaunchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                APP.initAPPOnWelcome();
                // The INIT bit is set only after APP.initAPPOnWelcome returns. Message 15 is
                // placed at the front of the queue so the check runs ahead of other pending
                // messages.
                mFinishTaskFlag |= TASK_INIT;//异步线程finish
                LOG.I("gzgz", "mFinishTaskFlag= 初始化完成" + mFinishTaskFlag);
                Message msg = Message.obtain();
                msg.what = 15;
                mHandler.sendMessageAtFrontOfQueue(msg);
                LOG.time("welcome start Bookshelf");
                // 降低运行优先级
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
                try {
                    Thread.yield();
                } catch (Throwable ex) {
                }
                // A platform login happens only when both alipay_user_id and auth_code are
                // non-empty; LOGIN then becomes required, so the target waits for mAlipayListener.
                boolean isThirdLogin = !StringUtil.isEmpty(alipay_uid) && !StringUtil.isEmpty(alipay_auth);
                if (isThirdLogin) {
                    mTodoTaskFlag |= TASK_LOGIN;
                }
                // 取消推送通知
                if (extras != null && extras.containsKey("pushId")) {
                    // The pushId extra is read as a string and parsed to the notification id to
                    // cancel.
                    int pushId = Integer.parseInt(extras.getString("pushId"));
                    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    nm.cancel(pushId);
                }

                if (isThirdLogin) {
                    loginWithAlipay(alipay_uid, alipay_auth);
                }

                // Without a platform login, the stored request session is cleared.
                if (!isThirdLogin) {
                    AccountRequestBase.clearSession();
                }
                APP.initOnThread();
                checkBooksAndDeleteRecord();
                ApkDownloader.prepare();
                ApkDownloader.start();
                CloudSyncState.setAutoSync(!Account.getInstance().isAccountStored());
                APP.registerBroadcastReceiversIfAboveAndroidN(APP.getAppContext());
            }
        }).start();
    }

    /**
     * 检测后台预约下载的图书地址，如果已被用户删除，则删除预约下载记录
     */
    protected void checkBooksAndDeleteRecord() {
        FileDownloadManager.getInstance().checkBookAndDeleteRecord();
    }

    /**
     * The same non-empty check is repeated, so calls without both values do nothing.
     */
    private void loginWithAlipay(String alipay_uid, String alipay_auth) {
        if (!StringUtil.isEmpty(alipay_uid) && !StringUtil.isEmpty(alipay_auth)) {
            PlatformLogin bundler = new PlatformLogin();
            bundler.setCallback(mAlipayListener);
            bundler.loginByPlatform("alipay", 1, alipay_uid, alipay_auth, "0");
        }
    }

    /**
     * Both a result, successful or not, and a cancel set the LOGIN finish bit and send message 15,
     * so a failed login never blocks leaving the welcome screen.
     */
    private BindingCallback mAlipayListener = new BindingCallback() {
        @Override
        public void onBindingStart() {
            String content = APP.getString(R.string.use_alipay);
            APP.showToast(content);
        }

        @Override
        public void onBindingResult(boolean success, int errno, String errorMsg) {
            String content;
            if (success) {
                content = APP.getString(R.string.alipay_login_success);
            } else {
                content = APP.getString(R.string.alipay_login_failed);
            }
            mFinishTaskFlag |= TASK_LOGIN;
            APP.showToast(content);
            mHandler.sendEmptyMessage(15);
        }

        @Override
        public void onBindingCancel() {
            mFinishTaskFlag |= TASK_LOGIN;
            mHandler.sendEmptyMessage(15);
        }
    };

    /**
     * On denial, the theme is set up again, this activity registers as current, and the
     * still-missing permissions go to PermissionChecker.handleDenied. On success, startMainInit
     * runs, guarded by mMainInitStarted.
     */
    private PermissionChecker.Callback mPermissionCallback = new PermissionChecker.Callback() {
        @Override
        public void onPermissionResult(boolean success) {
            if (!success) {
                APP.initTheme();
                registerAsCurrentActivity();
                String[] permissions = PermissionChecker.getLostPermissions(PermissionChecker.REQUIRED_PERMISSIONS);
                PermissionChecker.handleDenied(permissions);
            } else {
                startMainInit();
            }
        }
    };

    /**
     * Returns true without work when the font file already exists. Otherwise it copies the asset
     * to a cache temp path and renames it into the font directory; a copy result of -1 or any
     * exception returns false. The font is registered with TypefaceManager and BookNotePresenter,
     * passing free through, only when its resolved name is not yet added.
     */
    private boolean copyFontFromAssets(String fontKey, String tmpKey, String ttfName, int free) {
        String newPath = PATH.getFontDir() + ttfName;
        String tmpPath = PATH.getCacheDir() + tmpKey;
        if (!FILE.isExist(newPath)) {
            // 从assets目录下拷贝TTF到临时目录
            try {
                FILE.delete(tmpPath);
                InputStream in = getResources().getAssets().open(fontKey);
                long ret = FILE.copy(in, tmpPath);
                if (ret == -1)
                    return false;
                // 移动到字体目录下
                FILE.rename(tmpPath, newPath);

                // 添加TTF路径到数据库 并且到C层注册
                FontNameResolver r = new FontNameResolver();
                String fontName = r.resolve(newPath);
                if (!BookNotePresenter.getInstance().isFontAdded(fontName)) {
                    TypefaceManager.getInstance().addNewFont(newPath);
                    BookNotePresenter.getInstance().addFont(fontName, newPath, free);
                }
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onNightChanged() {
        mAdView.startNightAnim();
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        Util.setField(newBase, "mOuterContext", this);
        Util.setFieldAllClass(newBase, "mResources", IreaderApplication.getInstance()
                .getResources());
        Util.setFieldAllClass(this, "mResources", IreaderApplication.getInstance().getResources());
        mCachedResources = IreaderApplication.getInstance().getResources();
        super.attachBaseContext(newBase);
    }

    @Override
    public Resources getResources() {
        Resources localResources = IreaderApplication.getInstance().getResources();
        if (super.getResources() != localResources) {
            Util.setFieldAllClass(getBaseContext(), "mResources", localResources);
            Util.setFieldAllClass(this, "mResources", localResources);
        }
        // When the class loader is PluginClassLoader but the resources are not PluginResources, a
        // message naming the class loader and resources involved is passed to
        // CrashHandler.throwCustomCrash.
        if (getClassLoader().getClass() == PluginClassLoader.class && localResources.getClass() != PluginResources.class) {
            String getClassLoaderName = getClassLoader().getClass().getName();
            String localResourcesName = localResources.getClass().getName();
            String nowResourcesName = IreaderApplication.getInstance().getNowResources() + "";
            String getResourcesName = IreaderApplication.getInstance().getResources() + "";
            String errorTips = "getClassLoader().getClass().getName() is " + getClassLoaderName + "; localResources is " + localResourcesName + "; IreaderApplication.getInstance().mNowResources is " + nowResourcesName + "; IreaderApplication.getInstance().getResources() is " + getResourcesName;
            CrashHandler.throwCustomCrash(new Exception(errorTips));
        }
        return localResources;
    }


    /**
     * The last resources pushed into the context fields; getTheme compares it by identity.
     */
    public Resources mCachedResources = null;

    @Override
    public Resources.Theme getTheme() {
        synchronized (this) {
            Resources localResources = IreaderApplication.getInstance().getResources();
            if (localResources != null) {
                if (mCachedResources != localResources) {
                    mCachedResources = localResources;
                    Util.setFieldAllClass(getBaseContext(), "mResources", localResources);
                    Util.setFieldAllClass(getBaseContext(), "mTheme", null);
                    Util.setFieldAllClass(this, "mResources", localResources);
                    Util.setField(this, "mTheme", null);
                }
            }

            return super.getTheme();
        }
    }

    @Override
    public Object getSystemService(String name) {
        // The inflater's mContext is set to this activity by reflection, so views it inflates see
        // the activity as their context.
        if (LAYOUT_INFLATER_SERVICE.equals(name)) {
            LayoutInflater temp = (LayoutInflater) super.getSystemService(name);
            temp.cloneInContext(this);
            Util.setField(temp, "mContext", this);
            return temp;
        }

        return super.getSystemService(name);
    }


    /**
     * The mClassLoader field lookup runs only once; the field stays null if the base context class
     * has none.
     */
    private boolean mClassLoaderInited = false;
    private Field mClassLoaderField = null;

    @Override
    public ClassLoader getClassLoader() {
        if (!mClassLoaderInited) {
            mClassLoaderField = Util.getFieldInClass(getBaseContext().getClass(), "mClassLoader");
            mClassLoaderInited = true;
        }
        Object value = null;
        if (mClassLoaderField != null) {
            try {
                value = mClassLoaderField.get(getBaseContext());
                if (value != null) {
                    if (value != IreaderApplication.getInstance().getClassLoader()) {
                        mClassLoaderField.set(getBaseContext(),
                                IreaderApplication.getInstance().getClassLoader());
                    }
                }
            } catch (Throwable e) {
            }
        }
        return IreaderApplication.getInstance().getClassLoader();
    }

    @Override
    public Context getApplicationContext() {
        return IreaderApplication.getInstance();
    }


    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        Intent broadIntent = new Intent();
        broadIntent.putExtras(intent);
        broadIntent.putExtra("hasComponent", intent.getComponent() != null);
        broadIntent.setAction("startActivity");
        ActionManager.sendBroadcast(broadIntent);
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public ComponentName startService(Intent service) {
        return super.startService(PluginServiceHelper.wrapIntent(this, service));
    }

    @Override
    public boolean stopService(Intent name) {
        return super.stopService(PluginServiceHelper.wrapIntent(this, name));
    }

    @Override
    public boolean bindService(Intent service, ServiceConnection conn, int flags) {
        return super.bindService(PluginServiceHelper.wrapIntent(this, service), conn, flags);
    }

}
