package com.torbedor.iReader.read.ui;
import android.content.BroadcastReceiver;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.support.v4.util.ArrayMap;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import com.vellelor.iReader.shiguang.R;
import com.torbedor.iReader.JNI.engine.JNIDividePageCallback;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNINavigationCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.Platform.Collection.behavior.BehaviorReporter;
import com.torbedor.iReader.Plug.Tts.TTSStatus;
import com.torbedor.iReader.View.box.listener.ListenerSeekBtnClick;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.read.Book.BookModel;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.read.Tts.TtsController;
import com.torbedor.iReader.ui.extension.view.listener.ListenerChangeSeek;
import com.torbedor.iReader.ui.extension.view.listener.ListenerTTSTimeout;
import com.torbedor.iReader.ui.extension.view.listener.ListenerTTSWindow;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ChapterFeePresenter;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ListenerAutoScroll;
import com.torbedor.iReader.ui.window.ListenerBright;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.iReader.ui.window.WindowAutoScroll;
import com.torbedor.iReader.ui.window.WindowReadBrightNew;
import com.torbedor.iReader.ui.window.WindowReadProgress;
import com.torbedor.iReader.ui.window.WindowReadTTS;
import com.torbedor.iReader.ui.window.WindowReadTTSTimeOut;
import com.torbedor.iReader.voice.entity.Relation;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import listen.ListenRelationManager;
import privilege.PrivilegeManager;

public class BookBrowserFragment extends BaseFragment<ChapterFeePresenter> implements JNIEventCallback,
        JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, ReadUiCallback {

    public static boolean sEnabled;

    public boolean isBookOpened;
    public static final String DICT_DIR = "dict";
    public static boolean sGlobalFlag = false;
    public static final String DICT_FILE_NAME = "dict.utf8.xdb"; // UTF-8词典
    private Activity_BookBrowser_TXT activity;
    public LayoutCore layoutCore;
    public ConfigChanger configChanger;// 配置修改工具类
    public BookView bookView;
    public BookModel book;
    private long startTime;
    private boolean isChapPackShown;
    private HighLighter highLighter;
    private String bookId;
    private boolean isCloudBook;
    private boolean isStarted;
    private boolean isPrepared;
    private int lastChapterId = -1;
    private boolean isBrightnessChanged = false;
    public MotionEvent lastMotionEvent = null;
    public String bookType = "";
    private TtsController ttsController;
    private boolean isAutoScrolling = false;
    private boolean isPageTurning;

    private Relation relation;
    private View.OnKeyListener keyListener;
    private ReadMenu_Bar readMenuBar;
    private JNIDividePageCallback mDividePageCallback;
    private JNINavigationCallback mNavigationCallback;
    private GestureDetector gestureDetector;
    private AbsWindow autoScrollWindow;
    private AbsWindow topWindow;
    private AbsWindow brightnessWindow;


    class BundleKeys {
        static final String callbackKey = "callback";
        static final String dataKey = "data";
        static final String beforeCloseKey = "before_close";
        static final String locationKey = "location";
    }

    private BroadcastReceiver mIdeaReceiver;
    private void showAutoScrollWindow() {
        // Scrolling is suspended while the window is open and resumed in onClosed only when the
        // closing id matches this window.
        layoutCore.onSuspendAutoScroll();
        final WindowAutoScroll win = new WindowAutoScroll(getActivity().getApplicationContext());
        autoScrollWindow = win;
        // The slider runs 1..100 with higher meaning faster, while the stored speed is the
        // inverse; 101 - stored maps e.g. stored 30 to slider 71, and the same formula in
        // changeSpeed maps it back.
        win.init(100, 1, 101 - ConfigMgr.getInstance().getReadConfig().mAutoScrollSpeed);

        win.setListenerAutoScroll(new ListenerAutoScroll() {
            @Override
            public void changeSpeed(int nowSpeed, int changeType) {
                // Converts the slider value back to the stored speed, so slider 71 is saved as 30;
                // both the config and the layout core get the same value.
                int speed = 101 - nowSpeed;
                configChanger.autoScrollSpeedTo(speed);
                layoutCore.setConfigScrollSpeed(speed);
                // Only change types 1 and -1 are reported, as "add" and "reduce"; other types
                // still change the speed but send no report.
                if ((changeType == 1 || changeType == -1) && book != null && book.getBookItem() != null) {
                    BehaviorReporter.reportWindowClick("reading",
                            book.getBookItem().mName, "" + book.getBookItem().mBookID, changeType == 1 ? "add" : "reduce",
                            changeType == 1 ? "加速" : "减速", "window", "自动翻页弹窗", null);
                }
            }

            @Override
            public void changeScrollStatus(boolean pause) {
                // Stopping ends auto scroll outright, so the resume done in onClosed after close()
                // has nothing left to resume.
                layoutCore.onStopAutoScroll();
                win.close();
                // Event reporting must never interrupt stopping the scroll, so any failure here is
                // dropped.
                try {
                    BEvent.event("bkmu0802");

                    ArrayMap<String, String> params = new ArrayMap<>();

                    params.put("tg", String.valueOf(0));
                    params.put("val", String.valueOf(ConfigMgr.getInstance().getReadConfig().mAutoScrollSpeed));
                    BEvent.event("bkmu08", params);
                } catch (Exception e) {
                    // ignore
                }
            }
        });

        win.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onOpened(int id) {
            }

            @Override
            public void onClosed(int id) {
                if (win.getId() == id) {
                    layoutCore.onResumeAutoScroll();
                }
                // Cleared on every close so a stale window is not kept after it is dismissed.
                autoScrollWindow = null;

            }
        });

        final SharedPreferences ini = APP.getAppContext().getSharedPreferences("ReadSetting",
                APP.getPreferenceMode());
        win.setAutoScrollListener(new View.OnClickListener() {
            @Override
            public void onClick(View args0) {
                // The mode is read from the preferences on each click and flipped between 0 and 1,
                // so two clicks return to the starting mode.
                int mode = ini.getInt("AutoScrollMode", 0);
                mode = mode == 0 ? 1 : 0;

                ArrayMap<String, String> value = new ArrayMap<>();
                // The reported value is "1" for mode 1 and "2" for mode 0.
                value.put("set", mode == 0 ? "2" : "1");
                BEvent.event("autoflipMode", value);

                configChanger.autoScrollEffectTo(mode);
                layoutCore.setConfigScrollMode(mode);
                // The effect is reloaded after setting the mode so the new scroll style applies at
                // once.
                layoutCore.reloadScrollEffect();
                win.setAotoScrollText(mode);
                mControl.dissmiss(win.getId());
            }
        });

        // Shown under the same id as the progress and brightness windows, so only one of these
        // menus is up at a time.
        mControl.show(900000001, win);
        // Label is set after show, reading the stored mode so it matches what a later click will
        // flip.
        win.setAotoScrollText(ini.getInt("AutoScrollMode", 0));
    }

    /**
     * TTS弹窗
     * @param entrence 触发入口
     */
    private void showTtsWindow(int entrence) {
        ArrayMap<String, String> hashmap = new ArrayMap<>();
        hashmap.put("tg", String.valueOf(entrence));
        BEvent.event("bkmu1302", hashmap);
        // Playback is paused while the window is open and resumed in onClosed; the pause flag is
        // raised only after pausing, so it marks the window's own pause.
        if (ttsController.isStatus(TTSStatus.Play)) {
            ttsController.setPauseFlag(false);
            ttsController.pause();
            ttsController.setPauseFlag(true);
        }

        int mode;
        ConfigMgr configMgr = ConfigMgr.getInstance();
        Config_Read configRead = configMgr.getReadConfig();
        // Any mode other than 0 is treated as mode 1.
        if (configRead.mTTSMode == 0) {
            mode = 0;
        } else {
            mode = 1;
        }
        final WindowReadTTS tts = new WindowReadTTS(
                getActivity().getApplicationContext());
        topWindow = tts;
        if (isAutoScrolling) {
            tts.showRelationTing();
        }

        tts.setListener(new ListenerTTSWindow() {
            @Override
            public void onJumpToListen() {
                // The listen page opens at the chapter after the current maximum page chapter
                // index; speech stops only if the relation opened.
                if (ListenRelationManager.getInstance().openRelation(relation, 1,
                        layoutCore.getPageMaxChapterIndex() + 1)) {
                    ttsController.stop(BID.TTSStopBy.notRecord, true);
                }
                mControl.dissmiss(900000004);
                ArrayMap<String, String> map = new ArrayMap<>();
                map.put("bid", "" + bookId);
                BEvent.event("read_to_ting", map);
            }

            @Override
            public void onExit() {
                ttsController.stop(BID.TTSStopBy.menu, true);
                // Closing is posted to the handler so it runs after the stop and after this
                // callback returns.
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        tts.close();
                    }
                });
            }

            @Override
            public void onChangeVoice(int mode, String key, String voiceName) {
                if (mode == 0) {
                    configChanger.ttsVoiceLocalTo(key);
                    ConfigMgr.getInstance().getReadConfig()
                            .changeTTSVoiceNameLocalTo(voiceName);
                } else if (mode == 1) {
                    configChanger.ttsVoiceOnlineTo(key);
                    ConfigMgr.getInstance().getReadConfig()
                            .changeTTSVoiceNameOnlineTo(voiceName);
                }
                ttsController.setVoice(key);

                ArrayMap<String, String> hashmapMode = new ArrayMap<>();
                hashmapMode.put("val", voiceName);
                BEvent.event(mode == 0 ? "bkmu13020101" : "bkmu130202", hashmapMode);
            }

            @Override
            public void onChangeSpeed(int speed) {
                configChanger.ttsSpeedTo(speed);
                ttsController.setSpeed(speed);
            }

            @Override
            public boolean onChangeMode(int mode, String voiceName) {
                // Mode 1 needs a network; with no network the change is refused and the old mode
                // is kept.
                if (mode == 1 && Device.getNetType() == -1) {
                    APP.showToast(R.string.tts_tip_auto_switch_local);
                    return false;
                }
                configChanger.ttsModeTo(mode);
                ttsController.setMode(mode);
                return true;
            }

            @Override
            public void onShowTimeout() {

                final WindowReadTTSTimeOut win = new WindowReadTTSTimeOut(
                        getActivity());
                win.init(ttsController.getTimeout());
                win.setListener(new ListenerTTSTimeout() {

                    @Override
                    public void onChangeTTSTimeout(int value) {
                        ttsController.setTimeout(value);
                        // The resume flag is raised only around this resume, so a new timeout
                        // restarts paused speech.
                        ttsController.setResumeFlag(true);
                        ttsController.resume();
                        ttsController.setResumeFlag(false);
                        tts.setTTSTimeout(value);
                    }
                });
                mControl.show(900000002,
                        win);
            }
        });
        tts.setListenerWindowStatus(new ListenerWindowStatus() {

            @Override
            public void onOpened(int id) {

            }

            @Override
            public void onClosed(int id) {

                // Resumes only when this TTS window is the one closing.
                if (tts.getId() == id) {
                    ttsController.resume();
                }
                SystemBarUtil.closeNavigationBar(getActivity());
                topWindow = null;
            }
        });

        tts.init(configRead.mTTSSpeed,
                ttsController.getTimeout(),
                ttsController.getLocalVoiceList(),
                ttsController.getOnlineVoiceList(),
                ttsController.getLocalVoiceNames(),
                ttsController.getOnlineVoiceNames(),
                ttsController.getRemainTime());

        mControl.show(900000004,
                tts);
        tts.setTTSCheckText(mode, configRead.mTTSVoiceL, configRead.mTTSVoiceO);
        // Exposure reporting is best effort; a missing book item must not break showing the
        // window.
        try {
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("page_type", "reading");
            map.put("page_name", book.getBookItem().mName);
            map.put("page_key", bookId);
            map.put("cli_res_type", "expose");
            map.put("block_type", "window");
            map.put("block_name", "tts弹窗");
            BEvent.showEvent(map, true, null);
        } catch (Throwable e) {
            // ignore
        }
    }

    private void showReadProgressWindow() {
        boolean showPositionByPage = ConfigMgr.getInstance().getReadConfig().mEnableShowPositionByPage;
        final WindowReadProgress win = new WindowReadProgress(getActivity().getApplicationContext());
        win.init(layoutCore, showPositionByPage, 0,
                layoutCore.isTwoPage() ? 2 : 1);
        // Position is captured when the window opens, so every seek and step saves the place the
        // reader came from, which "Reset" later jumps back to.
        final String showTimePosition = layoutCore.getPosition();
        win.setListenerChangeSeek(new ListenerChangeSeek() {

            @Override
            public void onSeek(View v, float value) {
                book.savePosition(showTimePosition);
                if (showPositionByPage) {
                    book.jumpToPage((int) value);
                } else {
                    // In percent mode the seek value is scaled by 10000, so 5000 becomes 0.5.
                    book.jumpToPercent(value / 10000);
                }
                BEvent.event("bkmu1002", (int) value);
            }
        });

        win.setListenerSeekBtnClick(new ListenerSeekBtnClick() {

            @Override
            public void onClick(int value, int step, boolean isChangeToMax,
                                boolean isChangeToMin) {
                book.savePosition(showTimePosition);
                // Books of type 10 treat the max button as the next chapter, other books only turn
                // one page forward.
                if (book.getBookItem().mType == 10)
                {
                    if (isChangeToMax) {
                        book.nextChapter();

                    } else if (isChangeToMin) {
                        book.turnBackward(0, 0);
                    } else {
                        if (showPositionByPage) {
                            book.jumpToPage(value + step);
                        } else {
                            // A step of zero turns nothing.
                            if (step > 0) {
                                book.turnForward(0, 0);
                            } else if (step < 0) {
                                book.turnBackward(0, 0);
                            }
                        }
                    }
                } else {
                    if (isChangeToMin) {
                        book.turnBackward(0, 0);
                    } else if (isChangeToMax) {
                        book.turnForward(0, 0);
                    } else {
                        if (showPositionByPage) {
                            book.jumpToPage(value + step);
                        } else {
                            if (step > 0) {
                                book.turnForward(0, 0);
                            } else if (step < 0) {
                                book.turnBackward(0, 0);
                            }
                        }
                    }

                }
            }
        });

        win.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The tag is expected to be a non-null String naming the command.
                String tagCommond = (String) v.getTag();
                if (tagCommond.equalsIgnoreCase("Reset")) {// 回到上次阅读位置
                    String lastPosition = book.getSavedPosition();
                    // Nothing happens when no position was saved.
                    if (lastPosition != null)
                        book.jumpToPosition(lastPosition);
                } else if (tagCommond.equalsIgnoreCase("Pre")) {// 向上翻章节
                    BEvent.event("bkmu1001", String.valueOf(0));
                    book.savePosition(showTimePosition);
                    if (!book.hasPrevChapter()) {
                        APP.showToast(R.string.read_pre_Chap_frist);
                    } else {
                        book.prevChapter();
                    }

                } else if (tagCommond.equalsIgnoreCase("Next")) {// 向下翻章节
                    book.savePosition(showTimePosition);
                    BEvent.event("bkmu1001", String.valueOf(1));
                    if (!book.hasNextChapter()) {
                        APP.showToast(R.string.read_next_Chap_last);
                    } else {
                        book.nextChapter();
                    }
                }

            }
        });

        // Page division progress only matters when positions are shown by page; otherwise no
        // callback is kept.
        if (showPositionByPage) {
            mDividePageCallback = new JNIDividePageCallback() {

                @Override
                public void onStart() {

                }

                @Override
                public void onEnd() {
                    // 99 is sent as the finished state both when division ends and when navigation
                    // succeeds.
                    win.onChangeDivideStatus(99);
                }

                @Override
                public void onChange(int percent) {
                    win.onChangeDivideStatus(percent);
                }
            };
        } else {
            mDividePageCallback = null;
        }

        mNavigationCallback = new JNINavigationCallback() {

            @Override
            public void onNavigationSuccess() {
                win.onChangeDivideStatus(99);
            }
        };

        mControl.show(900000001, win);
    }

    /**
     * 显示阅读页亮度弹窗
     */
    private void showBrightnessWindow() {
        final WindowReadBrightNew win = new WindowReadBrightNew(getActivity());
        brightnessWindow = win;
        boolean isImmersive = isImmersive2();
        win.isImmersive = isImmersive;
        win.setListenerWindowStatus(new ListenerWindowStatus() {

            @Override
            public void onOpened(int id) {

            }

            @Override
            public void onClosed(int id) {
                SystemBarUtil.closeNavigationBar(getActivity());
                // Brightness is reported once per window session and only if the user changed it.
                if (isBrightnessChanged) {
                    isBrightnessChanged = false;
                    Map<String, String> eventMap = new ArrayMap<>();
                    eventMap.put("bar", "mutil");
                    eventMap.put("page_type", "reading");
                    eventMap.put("cli_res_type", "change_brightness");
                    eventMap.put("mode", ConfigMgr.getInstance().getReadConfig().isNightMode() ?
                            "night_mode" : "day_mode");
                    eventMap.put("book_type", bookType);


                    BEvent.clickEvent(eventMap, true, null);
                }
                brightnessWindow = null;
            }
        });
        boolean sysBrightness;
        int brightness;
        if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
            sysBrightness = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightnessForNight;
            // Stored brightness is a 0..1 fraction; the window works in 0..100, so 0.45 is shown
            // as 45.
            brightness = (int) (ConfigMgr.getInstance().getReadConfig().mBrightnessForNight * 100);
        } else {
            sysBrightness = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness;
            brightness = (int) (ConfigMgr.getInstance().getReadConfig().mBrightness * 100);
        }
        win.init(100, 10, brightness, 1, sysBrightness, true);
        // Night state in the general config follows whether the current theme name starts with the
        // night theme prefix.
        boolean isYeJianTheme = ConfigMgr.getInstance().getReadConfig().mUseTheme.startsWith("theme_bg_yejian");

        ConfigMgr.getInstance().getGeneralConfig().changeNight(isYeJianTheme);

        // The day theme is remembered only when not in night mode, so a night theme never
        // overwrites it.
        if (!ConfigMgr.getInstance().getReadConfig().isNightMode()) {
            ConfigMgr.getInstance().getGeneralConfig().changeReadStyleRec(ConfigMgr.getInstance().getReadConfig().mUseTheme);
        }

        win.setListenerBright(new ListenerBright() {
            @Override
            public void onSwitchSys(boolean isSys) {

                if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
                    configChanger.enableNeightAutoBrightness(isSys);
                } else {
                    configChanger.enableAutoBrightness(isSys);
                }
                if (isSys) {
                    activity.setBrightnessToSystem();
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("tg", "1");
                    BEvent.event("bkmu0703", map);
                } else {
                    activity.setBrightnessToConfig();
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("tg", "0");
                    BEvent.event("bkmu0703", map);
                }
            }

            @Override
            public void onSwitchNight(boolean isNight) {
                configChanger.enableNightMode(isNight,
                        book.isFixedLayout());
                ArrayMap<String, String> map = new ArrayMap<>();
                map.put("tg", isNight ? "1" : "0");
                BEvent.event("bkmu0701", map);
            }

            @Override
            public void onChangeBright(float brightness) {

                // Moving the slider turns off automatic brightness for the current mode and saves
                // value / 100, so 45 is stored as 0.45.
                if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
                    configChanger.neightBrightnessTo(brightness / 100f);
                    configChanger.enableNeightAutoBrightness(false);
                } else {
                    configChanger.brightnessTo(brightness / 100f);
                    configChanger.enableAutoBrightness(false);
                }
                isBrightnessChanged = true;

                ArrayMap<String, String> map = new ArrayMap<>();
                map.put("val", String.valueOf(brightness));
                BEvent.event("bkmu0702", map);

                activity.setBrightnessToConfig();
            }

        });

        mControl.show(900000001, win);
    }

    private void toggleScreenDirection() {
        BehaviorReporter.reportScreenDirection(book.getBookItem().mName, bookId, PrivilegeManager.getInstance().isAvailable(true));
        // Multi-window mode and fixed layout books both block rotation before any privilege check.
        if (APP.isInMultiWindowMode) {
            APP.showToast(R.string.tip_read_screendir_limit_m);
            return;
        }
        if (book.isFixedLayout()) {
            APP.showToast(R.string.tip_read_screendir_limit);
            return;
        }

        if (isScreenDirectionAllowed()) {
            // The current orientation is saved before forcing landscape.
            configChanger.screenDirectionTo(activity.getRequestedOrientation());
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    private boolean isScreenDirectionAllowed() {
        boolean isAvailable = PrivilegeManager.getInstance().isAvailable(true);
        if (!isAvailable) {
            // Without the privilege the order page is opened after 300 ms and the rotation is
            // refused.
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    PrivilegeManager.getInstance().openOrderPage(0, true);
                }
            }, 300);
        }
        return isAvailable;
    }

    static class ButtonBrightnessHelper {
        private static Field buttonBrightnessField;

        /**
         * Looks up the field once by reflection and caches it; returns false when the field cannot
         * be found.
         */
        static boolean loadVipState() {
            if (buttonBrightnessField == null) {
                try {
                    buttonBrightnessField = Class.forName("android.view.WindowManager$LayoutParams")
                            .getField("buttonBrightness");
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    return false;
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                    return false;
                }
            }
            return true;
        }

        /**
         * Does nothing unless loadVipState found the field; failures while setting are only
         * logged.
         */
        static void setButtonBrightness(WindowManager.LayoutParams lp, float value) {
            if (buttonBrightnessField != null) {
                try {
                    buttonBrightnessField.setFloat(lp, value);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static class ChapterChangeListener implements IdeaManager.IdeaChangeListener {

        /**
         * Held weakly so this listener does not keep a closed fragment alive.
         */
        private WeakReference<BookBrowserFragment> fragmentRef;

        public ChapterChangeListener(BookBrowserFragment fragment) {
            fragmentRef = new WeakReference<BookBrowserFragment>(fragment);
        }


        @Override
        public void onChapterIdsChanged(boolean isPercent,
                                        ArrayList<Integer> list) {
            if (fragmentRef == null || fragmentRef.get() == null
                    || fragmentRef.get().layoutCore == null) {
                return;
            }
            // Refreshes only when the current chapter is among the changed ids.
            if (list.contains(fragmentRef.get().currentChapterId)) {
                fragmentRef.get().layoutCore.applyConfigChange();
                fragmentRef.get().scheduleRefresh();
            }
        }

    }

}
