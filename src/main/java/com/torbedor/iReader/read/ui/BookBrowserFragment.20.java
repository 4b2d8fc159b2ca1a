package com.torbedor.iReader.read.ui;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.TextView;
import com.vellelor.iReader.shiguang.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Entrance.EntranceHelper;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.idea.IdeaDialog;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.module.idriver.business.IReadWidget;
import com.torbedor.iReader.plugin.dync.PluginLauncher;
import com.torbedor.iReader.read.Book.BookModel;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.HighLine.ViewHighLight;
import com.torbedor.iReader.read.Search.SearchItem;
import com.torbedor.iReader.read.Search.Searcher;
import com.torbedor.iReader.read.Tts.TtsController;
import com.torbedor.iReader.task.ReadingTaskTimer;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ChapterFeePresenter;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.iReader.ui.window.WindowGravity;
import com.torbedor.iReader.ui.window.WindowReadQuick;
import com.torbedor.iReader.ui.window.WindowReadSearch;
import com.torbedor.iReader.voice.entity.Relation;
import en.ReadStatusView;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class BookBrowserFragment extends BaseFragment<ChapterFeePresenter> implements JNIEventCallback,
        JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, ReadUiCallback {

    private Relation relation;
    private Activity_BookBrowser_TXT activity;
    private TtsController ttsController;
    private IReadWidget readWidget;
    public BookView bookView;// 渲染视图
    public BookModel book;
    public String bookType = "";
    public String bookPath;
    public LayoutCore layoutCore;
    public ConfigChanger configChanger;
    private ZoomGestureHandler bookCallback;
    private VideoWindow bookPresenter;
    private boolean isChapPackShown;
    private boolean isCloudBook;
    private boolean isCloudSyncAllowed;
    private ReadingTaskTimer bookTask;
    private AbsWindow currentWindow;
    private AudioWindow chapterNavigator;
    private ViewHighLight viewHighLight;
    private Searcher searcher;
    private ReadMenu_Bar readMenuBar;
    private HighLighter highLighter;
    public boolean isBookOpened;
    private IdeaManager ideaManager;
    private boolean ideaEnabled;
    private IdeaDialog ideaDialog;
    private IdeaListener ideaListener;
    boolean isFromDrm = false;
    private boolean mIsDisplayingAd;
    private ReadStatusView mBrowserLayout;
    private boolean isChapFeeRetry = false;
    private boolean isChapDownloading = false;
    private boolean isAdInitialized;
    private long startTime;
    private boolean mDrmTimeStampSynced;
    private SystemBarTintManager systemBarTintManager;
    private boolean isAutoScrolling;
    private int mLastLaunchedId = -1;
    private int lastMenuId;
    private boolean bottomOffsetEnabled;
    private int bottomOffset;
    private boolean hasPendingSelection;
    private int lastChapIndex;
    private int lastTouchY;
    private boolean isLayoutPending;
    private MotionEvent motionEvent = null;
    public static boolean sStateFlag;
    public static boolean flagC = false;

    /**
     * Acts only while the read menu is hidden. FULLSCREEN and FORCE_NOT_FULLSCREEN contradict each
     * other, so each branch clears one before setting the other.
     */
    private void applySystemBarState() {
        boolean flag = mControl.hasShowMenu();

        if (flag == false) {
            if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                systemBarTintManager = SystemBarUtil.getSystemBar(getActivity(), true);
            } else {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                SystemBarUtil.setSystemBarNoFull(getActivity());
            }
        }

    }

    private boolean isImmersive2() {

        return ConfigMgr.getInstance().getReadConfig().isImmersive();
    }

    private void restoreScreenOn() {
        scheduleRestReminder();
        scheduleIdleTimer();
        try {
            // The system screen-off timeout is read again on each call so that a change made in
            // system settings while reading is picked up. Any failure, including a missing
            // activity, is caught and logged so that the timers above stay scheduled.
            activity.mScreenTimeOut = Settings.System.getInt(getActivity().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);

            activity.restScreenOn();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void pauseRestReminder() {
        cancelRestReminder();
    }

    /**
     * Message 454 fires after 10 minutes (600,000 ms) without a reschedule. Any earlier pending
     * one is removed first, so each call restarts the countdown. Running TTS leaves none pending.
     */
    private void scheduleIdleTimer() {

        if (!ideaEnabled) {
            getHandler().removeMessages(454);
            if (!ttsController.isRunning()) {
                getHandler().sendEmptyMessageDelayed(454, 600000L);
            }
        }
    }

    private void cancelIdleTimer() {

        getHandler().removeMessages(454);
    }

    /**
     * Schedules message 451 after mRestMindTime minutes. For example, 30 gives 60 * 1000 * 30 =
     * 1,800,000 ms. rstTime is a long, so the product does not overflow int for large settings. A
     * value of 0 or less, or running TTS, leaves no reminder pending.
     */
    private void scheduleRestReminder() {

        if (!ideaEnabled) {
            // Removing first keeps at most one pending 451, so rescheduling restarts the countdown
            // instead of stacking reminders.
            getHandler().removeMessages(451);

            long rstTime = ConfigMgr.getInstance().getReadConfig().mRestMindTime;

            if (rstTime > 0 && !ttsController.isRunning())
                getHandler().sendEmptyMessageDelayed(451, 60 * 1000 * rstTime);
        }
    }

    private void cancelRestReminder() {

        getHandler().removeMessages(451);
    }

    /**
     * Schedules message 456 for whatever remains of a 10 minute (600,000 ms) window after
     * startTime. For example, startTime 150,000 gives 450,000 ms. A startTime past 600,000 is
     * floored to 0, so the message fires at once. Nothing is scheduled while ideaEnabled or
     * isAdInitialized is set, or while TTS runs.
     */
    private void scheduleReadingTimer() {

        if (!ideaEnabled && !isAdInitialized) {
            getHandler().removeMessages(456);

            long tt = 600000L - startTime;
            if (tt < 0) {
                tt = 0;
            }
            if (tt > 600000L - startTime) {
                tt = 600000L - startTime;
            }

            if (!ttsController.isRunning())
                getHandler().sendEmptyMessageDelayed(456, tt);// 10
            // 分钟
            // 一次
        }
    }

    private void cancelReadingTimer() {
        getHandler().removeMessages(456);
    }

    /**
     * Dismissing also drops the reference, so the next use creates a new window. hidePendingWindow
     * keeps it for reuse.
     */
    private void dismissPendingWindow() {

        if (bookPresenter != null && bookPresenter.isShowing())
            bookPresenter.dismiss();
        bookPresenter = null;
    }

    private void hidePendingWindow() {
        if (bookPresenter != null && bookPresenter.isShowing())
            bookPresenter.hide();
    }

    /**
     * The reference is cleared even when it was already null, so a released navigator is never
     * reused.
     */
    private void releaseChapterWindow() {
        if (chapterNavigator != null)
            chapterNavigator.release();
        chapterNavigator = null;
    }


    /**
     * Shows the missing-fonts tip at most once per day: the date of the last display is stored
     * under "showLostFonts". The tip appears only when no zoom, video or audio window is present
     * and no other window is shown. At least one non-empty font name is required, so an array of
     * only empty or null entries shows nothing.
     */
    private void showLostFontsTip(String[] fonts) {
        if (fonts == null) {
            return;
        }
        if (bookCallback == null && bookPresenter == null && chapterNavigator == null) {
            int showLostFonts = SPHelperTemp.getInstance().getInt("showLostFonts", 0);
            if (!Util.isToday(showLostFonts)) {
                boolean show = false;
                for (int i = 0; i < fonts.length; i++) {
                    if (!TextUtils.isEmpty(fonts[i])) {
                        show = true;
                        break;
                    }
                }
                if (show && !mControl.hasShowWindow()) {
                    // The date is stored before the window is shown, so a tip that is closed
                    // without a click still counts for today.
                    SPHelperTemp.getInstance().setInt("showLostFonts", Util.getCurrDate());
                    WindowGravity win = new WindowGravity(getActivity().getApplicationContext());
                    View view = LayoutInflater.from(getActivity().getApplicationContext())
                            .inflate(R.layout.read_fonts_download, null);
                    win.setBodyView(view);
                    win.setBodyGravity(Gravity.BOTTOM);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mControl.dissmiss(900000004);
                            // The 300 ms delay lets the dismissed window go away before the font
                            // plugin opens.
                            getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Plugin.startFont(getActivity(), null,
                                            18);
                                }
                            }, 300);

                        }
                    });
                    win.setButtomBackground(R.drawable.bg_bar_buttom);
                    mControl.show(900000004, win);
                }
            }
        }
    }

    class BundleKeys {
        static final String locationKey = "location";
        static final String callbackKey = "callback";
        static final String dataKey = "data";
        static final String beforeCloseKey = "before_close";
    }

    /**
     * Sets WindowManager.LayoutParams.buttonBrightness through reflection, because the field may
     * not exist on every platform build. The Field is cached in a static after the first
     * successful lookup.
     */
    static class ButtonBrightnessHelper {
        private static Field buttonBrightnessField;

        /**
         * Returns true once the field has been found. If the lookup fails the field stays null, so
         * later calls look it up again and return false each time.
         */
        static boolean isSupported() {
            boolean supported = true;
            if (buttonBrightnessField == null) {
                try {
                    Class clazz = Class.forName("android.view.WindowManager$LayoutParams");
                    buttonBrightnessField = clazz.getField("buttonBrightness");
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    supported = false;
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                    supported = false;
                }

            }
            return supported;
        }

        /**
         * Does nothing unless isSupported() has already found the field. Reflection errors are
         * logged, and the brightness is left unchanged.
         */
        static void setButtonBrightness(WindowManager.LayoutParams params, float val) {
            if (buttonBrightnessField != null) {
                try {
                    buttonBrightnessField.setFloat(params, val);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Does nothing when there is no searcher. Background reading task time is paused while the
     * search window is open and resumed when any window closes.
     */
    private void showSearchWindow() {
        if (searcher != null) {
            final WindowReadSearch win = new WindowReadSearch(getActivity(), searcher);
            win.isImmersive = isImmersive2();
            win.mIsScreenPortrait = activity != null && APP.isScreenPortrait;
            win.setListenerWindowStatus(new ListenerWindowStatus() {
                @Override
                public void onOpened(int id) {
                    bookTask.pause();
                }

                @Override
                public void onClosed(int id) {
                    // onClosed may report another window's id. Only this window's own close exits
                    // the searcher and hides the keyboard.
                    if (id == win.getId()) {
                        try {
                            if (searcher != null) {
                                searcher.exit();
                            }
                            win.hideInput();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    SystemBarUtil.closeNavigationBar(getActivity());
                    bookTask.resume();
                }
            });
            mControl.show(800000000, win);
            // Padding is applied after show(). In immersive mode it reserves the navigation bar
            // height.
            win.setContentPadding(win.isImmersive ? DeviceInfor.getNavigationBarHeight(getActivity()) : 0);
            win.loadSearchRecord();
            win.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView parent, android.view.View v,
                                        int position, long id) {
                    // The searcher is exited and the list closed before jumping. The highlight is
                    // then entered with the same keywords, so the jumped-to page shows the match,
                    // and the quick bar allows stepping to the next or previous result.
                    win.hideInput();
                    SystemBarUtil.closeNavigationBar(getActivity());
                    if (searcher != null) {
                        searcher.exit();
                    }

                    mControl.dissmiss(win.getId());
                    SearchItem si = (SearchItem) win.mSearchBaseAdapter.getItem(position);
                    if (si != null) {
                        searcher.setSelectPosition(position);
                        layoutCore.enterSearchHighlight(searcher.getSearchKeywords());
                        book.jumpToPosition(si.mSearchPositionS);
                        showQuickSearchWindow();

                    }
                }

            });
        }

    }

    /**
     * The quick search bar ends search highlighting and refreshes the page when it closes. A null
     * view from the rect listener means close. Next and previous are ignored once the searcher is
     * gone.
     */
    private void showQuickSearchWindow() {
        WindowReadQuick win = new WindowReadQuick(
                getActivity().getApplicationContext());

        win.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onOpened(int id) {

            }

            @Override
            public void onClosed(int id) {
                if (win.getId() == id) {
                    layoutCore.exitSearchHighlight();
                    scheduleRefresh();
                }
            }
        });
        win.setSearchRectListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (v == null) {
                    win.close();
                } else {
                    int id = v.getId();
                    if (R.id.search_quick == id) {
                        win.close();
                        showSearchWindow();
                    } else if (R.id.search_next == id && searcher != null) {
                        searcher.gotoNextPage();
                    } else if (R.id.search_prev == id && searcher != null) {
                        searcher.gotoPrevPage();
                    }
                }
            }
        });
        mControl.show(900000002, win);
        // Posted so that the navigation bar is closed after the window show has been processed.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                SystemBarUtil.closeNavigationBar(getActivity());
            }
        });

    }


    /**
     * Outside multi-window the video window is only hidden, so it keeps its state. In multi-window
     * it is dismissed, or the zoom window is dismissed if no video window is showing.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (!activity.isInMultiWindow()) {
            hidePendingWindow();
        } else if (bookPresenter != null && bookPresenter.isShowing()) {
            bookPresenter.dismiss();
        } else if (bookCallback != null && bookCallback.isShowing()) {
            bookCallback.dismiss();
        }
        // Touch listeners are set up now and again after 500 ms, once the new layout has settled.
        // Message 910038 follows after 100 ms. Any text selection is cleared because its positions
        // belong to the old layout.
        initTouchListeners();
        getHandler().sendEmptyMessageDelayed(910038, 100);
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                initTouchListener();
            }
        }, 500);
        if (bookPresenter != null) {
            bookPresenter.refresh(0);
        }
        if (viewHighLight != null)
            clearSelection();

        if (readWidget != null) {
            readWidget.onConfigurationChanged(newConfig);
        }
        hideNavigationBarIfIdle();
        if (APP.isInMultiWindowMode && mBrowserLayout != null) {
            mBrowserLayout.onConfigurationChanged(newConfig);
        }
        // super is called last, after the reader state above has been adjusted for the new
        // configuration.
        super.onConfigurationChanged(newConfig);
    }

    /**
     * 多窗口（分屏）模式更改时的回调
     *
     * @param isInMultiWindowMode boolean 是否处于分屏模式
     */
    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        // Open video and zoom windows are always dismissed here. Menu icons are rebuilt only if a
        // window is currently shown.
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        if (bookPresenter != null && bookPresenter.isShowing()) {
            bookPresenter.dismiss();
        }
        if (bookCallback != null && bookCallback.isShowing()) {
            bookCallback.dismiss();
        }
        refreshMultiWindowMenu();
        if (readWidget != null) {
            readWidget.onCustomMultiWindowChanged(isInMultiWindowMode);
        }
        if (ideaDialog != null && ideaDialog.isShowing()) {
            ideaDialog.onMultiWindowModeChanged(isInMultiWindowMode);
        }
    }

    /**
     * 分屏时刷新图标
     */
    private void refreshMultiWindowMenu() {
        if (mControl != null && mControl.hasShowWindow()) {
            mControl.resetByMultiWindow(isImmersive2());
            mControl.onMultiWindowModeChanged(APP.isInMultiWindowMode);
        }
    }


    /**
     * Without a loaded book the bundle stays empty, but the gift page is still launched whenever
     * an activity is attached. 8457 is the request code for the result.
     */
    private void openSendGiftPage() {
        Bundle bd = new Bundle();
        if (book != null && book.getBookItem() != null && book.getBookItem() != null) {
            bd.putString("id", String.valueOf(book.getBookItem().mBookID));
            bd.putInt("chapterId", book.getCurrentChapterId());
            bd.putInt("fromType", 2);
            bd.putString("name", book.getBookItem().mName);
            dm.EventReporter.reportSendGift(String.valueOf(book.getBookItem().mBookID), book.getBookItem().mName);
        }
        if (getActivity() != null) {
            PluginLauncher.startFragment(getActivity(), PluginLauncher.getPluginPrefix("pluginwebdiff_bookstore2") + "/SendGiftFragment", bd, 8457, true);
        }
    }

    /**
     * Report parameters, including the full text of the current page, are sorted into a POST body
     * instead of being placed in the URL.
     */
    private void openBookReport() {
        String bookName = getBookName2();
        String bookChapter = getCurrentChapterName();
        String bookContent = layoutCore.getPageContent();
        Map<String, String> urlParams = new HashMap<String, String>();
        urlParams.put("bid", getBookId3());// 书籍id
        urlParams.put("bname", bookName);// 书名
        urlParams.put("btype", "1");// 书籍资源类型
        urlParams.put("cid", String.valueOf(getCurrentChapterId2()));// 章节id
        urlParams.put("cname", bookChapter);// 章节名
        urlParams.put("content", bookContent);// 本页内容
        Bundle bd = new Bundle();
        bd.putString("url", URL.appendURLParam(URL.URL_BOOK_REPORT));
        bd.putString("postData", Util.getSortedParamStr(urlParams));
        bd.putBoolean("newActivity", true);
        EventMapData mapData = new EventMapData();
        mapData.page_type = "reading";
        mapData.page_name = getBookName2();
        mapData.page_key = getBookId3();
        mapData.cli_res_type = "report";
        mapData.cli_res_name = "举报";
        mapData.block_id = "window";
        mapData.block_pos = "查看更多弹窗";
        Util.clickEvent(mapData);
        PluginLauncher.startFragment(getActivity(), URL.URL_BOOK_REPORT, bd, -1, true);
    }

    /**
     * A failed analytics event is swallowed, so it never blocks navigation.
     */
    private void openMoreFreeBooks(boolean isClickSubTitle) {
        try {
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("bid", book.getBookItem().mBookID + "");
            map.put("cid", core.getPositionChapIndex(layoutCore.getPosition()) + "");
            BEvent.event("bkov01", map);
        } catch (Exception e) {}
        try {
            String url = URL.appendURLParam(URL.URL_MORE_BOOK_FREE + book.getBookItem().mBookID + "&bn=" + URLEncoder.encode(book.getBookItem().mName, "UTF-8"));
            // The return URL is reset on each call and is set only for a cloud book. isCloudBook
            // is then cleared, so only the first navigation after a cloud open records it.
            URL.URL_NAVI_BOOKBROWSER_2_ONLINE = "";
            if (isCloudBook) {
                URL.URL_NAVI_BOOKBROWSER_2_ONLINE = url;
            }
            isCloudBook = false;
            EntranceHelper.gotoBookStore(url, "");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds and shows the dialog on the UI thread, so callers may be on any thread. The
     * getActivity() result is cast to ActivityBase. In the footer callback, which 11 is the buy
     * button and 12 is cancel.
     */
    public void showVipBuyDialog(final boolean isSuperVip, final int isVipUser, final int isVipBook) {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                AlertDialogController alertDialogController = ((ActivityBase) getActivity()).getAlertDialogController();
                ViewGroup view = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.alert_vip_buy, null);
                Util.applyAlertDialogCenterMargin(view);
                TextView textView = (TextView) view.findViewById(R.id.alert_vip_buy);
                alertDialogController.setListenerResult(new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int which, Object o) {
                        switch (which) {
                            case 12:
                                // A cancel click is reported only for the super VIP dialog.
                                if (isSuperVip){
                                    EventMapData mapData = new EventMapData();
                                    mapData.page_type = "reading";
                                    mapData.page_name = mPresenter.getBookName();
                                    mapData.page_key = mPresenter.getBookId2();
                                    mapData.cli_res_type = "cancel";
                                    mapData.block_type = "window";
                                    mapData.block_name = "svip购买书籍弹窗";
                                    Util.clickEvent(mapData);
                                }
                                break;
                            case 11:
                                // With 0/1 flags, isVipUser & isVipBook is 1 only when both are 1.
                                // For example, 1 & 0 = 0.
                                buyChapter(isVipUser & isVipBook);
                                if (!isSuperVip){
                                    EventMapData mapData = new EventMapData();
                                    mapData.page_type = "reading";
                                    mapData.page_name = mPresenter.getBookName();
                                    mapData.page_key = mPresenter.getBookId2();
                                    mapData.cli_res_type = "buy";
                                    mapData.block_type = "window";
                                    mapData.block_name = "vip购买书籍弹窗";
                                    Util.clickEvent(mapData);
                                }else{
                                    EventMapData mapData = new EventMapData();
                                    mapData.page_type = "reading";
                                    mapData.page_name = mPresenter.getBookName();
                                    mapData.page_key = mPresenter.getBookId2();
                                    mapData.cli_res_type = "buy";
                                    mapData.block_type = "window";
                                    mapData.block_name = "svip购买书籍弹窗";
                                    Util.clickEvent(mapData);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });

                textView.setText(isSuperVip ? getString(R.string.super_vip_buy_tip) : getString(R.string.vip_buy_tip));
                alertDialogController.showDialog(getActivity(), view, isSuperVip ? getString(R.string.super_vip_buy_title) : getString(R.string.vip_buy_title), getString(R.string.cancel), getString(R.string.vip_buy_yes), true);
                // The exposure event is sent each time the dialog is shown, with a block name that
                // matches the dialog variant.
                if (!isSuperVip){
                    EventMapData mapData = new EventMapData();
                    mapData.page_type = "reading";
                    mapData.page_name = mPresenter.getBookName();
                    mapData.page_key = mPresenter.getBookId2();
                    mapData.cli_res_type = "expose";
                    mapData.block_type = "window";
                    mapData.block_name = "vip购买书籍弹窗";
                    Util.showEvent(mapData);
                }else{
                    EventMapData mapData = new EventMapData();
                    mapData.page_type = "reading";
                    mapData.page_name = mPresenter.getBookName();
                    mapData.page_key = mPresenter.getBookId2();
                    mapData.cli_res_type = "expose";
                    mapData.block_type = "window";
                    mapData.block_name = "svip购买书籍弹窗";
                    Util.showEvent(mapData);
                }
            }
        });
    }
}
