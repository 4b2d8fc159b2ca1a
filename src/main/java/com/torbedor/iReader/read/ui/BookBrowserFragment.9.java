package com.torbedor.iReader.read.ui;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.v4.util.ArrayMap;
import android.view.GestureDetector;
import android.view.View;
import android.view.WindowManager;
import com.vellelor.iReader.shiguang.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.engine.JNIDividePageCallback;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNINavigationCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BehaviorReporter;
import com.torbedor.iReader.View.box.NightShadowBookBrowserFrameLayout;
import com.torbedor.iReader.View.box.listener.ListenerSeekBtnClick;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.core.fee.FeeTracker;
import com.torbedor.iReader.fileDownload.FileDownload;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.guide.GuideHelper;
import com.torbedor.iReader.guide.GuideManager;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.plugin.PluginItem;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.read.Book.BookModel;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;
import com.torbedor.iReader.read.Tts.TtsController;
import com.torbedor.iReader.setting.ui.ActivitySettingProtectEyes;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.listener.OnSeekChangeListener;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ChapterFeePresenter;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.iReader.ui.window.WindowReadFont;
import com.torbedor.iReader.ui.window.WindowReadType;
import privilege.PrivilegeManager;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Reader screen fragment: wires the read menus (page-turn type, auto scroll, TTS, eye protection,
 * progress bar) to the layout engine (layoutCore), the book model (book) and the config writer
 * (configChanger). Those fields are used unguarded in most handlers, so they must be set before
 * any menu is initialized.
 */
public class BookBrowserFragment extends BaseFragment<ChapterFeePresenter> implements JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, ReadUiCallback {

    public static boolean sEnabled;
    public static boolean sStateFlag = false;
    private boolean isBrightnessChanged = false;
    private BroadcastReceiver mIdeaReceiver;
    private GestureDetector gestureDetector;
    public BookView bookPresenter;
    private NightShadowBookBrowserFrameLayout frameLayout;
    private GuideHelper guideHelper;

    public boolean isBookOpened;
    private Activity_BookBrowser_TXT activity;

    private String bookId;
    private boolean mIsLoaded;
    private boolean mIsPaused;
    private boolean mIsNightMode;
    private boolean mIsMenuShowing;
    private boolean mIsTtsRunning;
    private ReadMenu_Bar mReadMenuBar;
    private BookBrowserController mBrowserController;
    public LayoutCore layoutCore;
    public ConfigChanger configChanger;
    public BookModel book;
    private long mOpenTime;
    private boolean mIsDestroyed;
    private int mPendingChapterId = -1;

    /**
     * Holds the fragment only weakly, so a registered listener does not keep a closed reader
     * alive. Every access re-reads the reference because it can be cleared between calls.
     */
    private static class ChapterChangeListener implements IdeaManager.IdeaChangeListener {
        private WeakReference<BookBrowserFragment> fragmentRef;

        public ChapterChangeListener(BookBrowserFragment fragment) {
            fragmentRef = new WeakReference<BookBrowserFragment>(fragment);
        }

        @Override
        public void onChapterIdsChanged(boolean deleteAllIdeasWithThisBook, ArrayList<Integer> chapIds) {
            if (fragmentRef != null && fragmentRef.get() != null && fragmentRef.get().layoutCore != null) {
                // Relayout happens only when the current chapter is among the changed ids; changes
                // to other chapters are ignored. chapIds is dereferenced directly, so a null list
                // throws.
                if (chapIds.contains(fragmentRef.get().currentChapterId)) {
                    // The config change is applied to the engine before the refresh is scheduled,
                    // so the redraw uses the new layout.
                    fragmentRef.get().layoutCore.applyConfigChange();
                    fragmentRef.get().scheduleRefresh();
                }
            }
        }

    }

    class BundleKeys {
        static final String callbackKey = "callback";
        static final String dataKey = "data";
        static final String beforeCloseKey = "before_close";
        static final String locationKey = "location";
    }

    /**
     * The buttonBrightness field is looked up by reflection and cached in a static field, so the
     * lookup runs at most once per process until it succeeds.
     */
    static class ButtonBrightnessHelper {
        private static Field buttonBrightnessField;

        // 通过反射查找 buttonBrightness 字段，找不到时返回 false
        static boolean isSupported() {
            // Stays true when the field is already cached. A failed lookup leaves the field null,
            // so the next call tries again.
            boolean result = true;
            if (buttonBrightnessField == null) {
                try {
                    Class clazz = Class.forName("android.view.WindowManager$LayoutParams");
                    buttonBrightnessField = clazz.getField("buttonBrightness");
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    result = false;
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                    result = false;
                }
            }
            return result;
        }

        static void setButtonBrightness(WindowManager.LayoutParams params, float buttonBrightness) {
            // Does nothing unless isSupported() has found the field, so isSupported() has to be
            // called first. Reflection errors are printed and ignored.
            if (buttonBrightnessField != null) {
                try {
                    buttonBrightnessField.setFloat(params, buttonBrightness);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    private boolean isFirstPage;
    private HighLighter highLighter;
    private TtsController ttsController;
    /**
     * Wires the page-turn and feature buttons of the font window's read-type panel. Needs
     * layoutCore, book and configChanger to be ready.
     */
    private void initReadTypeMenu(final WindowReadFont windowReadFont) {
        WindowReadType win = windowReadFont.getWindowReadType();
        win.isImmersive = isImmersive2();
        win.setListenerWindowStatus(new ListenerWindowStatus() {

            @Override
            public void onOpened(int id) {
            }

            @Override
            public void onClosed(int id) {
                // Hides the navigation bar again whenever the panel closes, so the immersive state
                // survives the menu.
                SystemBarUtil.closeNavigationBar(getActivity());
            }
        });
        win.setOnReadTypeClickListener(new View.OnClickListener() { // 设置书籍翻页方式监听

            @Override
            public void onClick(View view) {
                // A page-turn button's tag is its effect mode as an Integer, and 3 means scroll
                // mode. A missing or non-Integer tag throws here.
                int tag = (Integer) view.getTag();

                boolean isTwoPage = ConfigMgr.getInstance().getReadConfig().mEnableTwoPage;
                boolean isScreenH = false;
                Configuration mConfiguration = getResources().getConfiguration();
                if (mConfiguration != null) {
                    //横屏
                    isScreenH = (mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE);
                }

                // In landscape with two-page display on, only mode 1 is accepted. Every other mode
                // is refused with a toast before anything is reported or changed.
                if (tag != 1 && isScreenH && isTwoPage) {
                    APP.showToast(APP.getString(R.string.hs_two_page_not_scroll_page));
                    return;
                }

                // Scroll mode has extra preconditions, checked in this order: vertical layout, a
                // fee page currently shown, a book that doesn't support scrolling, then screen
                // direction. Any failure returns before the selection or config changes. The click
                // is reported even when the switch is refused.
                if (tag == 3) {
                    BehaviorReporter.reportScrollModeClick(book.getBookItem().mName, bookId, PrivilegeManager.getInstance().isAvailable(true), view.isSelected());
                    if (book.isVerticalLayout()) {

                        APP.showToast(APP.getString(R.string.vertical_layout_not_import_Flipreading));
                        return;
                    } else if (layoutCore.isHtmlFeePageCur()) {
                        APP.showToast(APP.getString(R.string.book_pre_read_scroll_page));
                        return;
                    } else if (book.isScrollNotSupported()) {
                        APP.showToast(APP.getString(R.string.book_not_scroll_page));
                        return;
                    } else if (!isScreenDirectionAllowed()) {
                        windowReadFont.closeWithoutAnimation();
                        return;
                    }

                }

                // From here on the switch is committed: the selection is updated, the event is
                // sent, then the config and the engine are updated.
                win.setPageItemSelector(view);
                ArrayMap<String, String> map = new ArrayMap<>();
                map.put("set", String.valueOf(tag));
                BEvent.event("mu050804", map);

                configChanger.turnBookEffectTo(tag);

                // The read mode follows the effect: only tag 3 selects Scroll; every other tag
                // selects Read.
                if (tag == 3) {
                    configChanger.readModeTo(Config_Read.ReadMode.Scroll);
                } else {
                    configChanger.readModeTo(Config_Read.ReadMode.Read);
                }

                // The engine's effect mode is set before the turn effect is reloaded, so the
                // reload picks up the new mode. The refresh then redraws the page.
                layoutCore.setConfigEffectMode(tag);//阅读效果
                layoutCore.reloadTurnEffect();//加载翻页效果
                scheduleRefresh();
            }
        });
        win.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The feature buttons use String tags, unlike the Integer tags of the page-turn
                // buttons. A tag that matches no branch does nothing.
                String tag = (String) view.getTag();
                if ("TTS".equals(tag)) {
                    startTts();
                } else if ("AUTO".equals(tag)) {
                    BehaviorReporter.reportAutoScrollClick(book.getBookItem().mName, bookId, PrivilegeManager.getInstance().isAvailable(true));
                    // A fee page refuses auto scroll before the window closes; the other refusals
                    // below come after closing it.
                    if (layoutCore.isHtmlFeePageCur()) {
                        APP.showToast(R.string.book_pre_read_auto_scroll);
                        return;
                    }
                    windowReadFont.closeWithoutAnimation();
                    if (layoutCore.isTwoPage()) {
                        APP.showToast(APP.getString(R.string.double_flip_not_import_autoreading));
                    } else if (book.isVerticalLayout()) {
                        APP.showToast(APP.getString(R.string.vertical_layout_not_import_autoreading));
                    } else if (isScreenDirectionAllowed()) {
                        // The feature task and the counter are updated only when auto scroll is
                        // actually attempted.
                        TaskMgr.getInstance().addFeatureTask(11);
                        updateAutoScrollCount();
                        layoutCore.onTryStartAutoScroll();
                    }
                } else if ("SCREEN".equals(tag)) {
                    windowReadFont.closeWithoutAnimation();
                    toggleScreenDirection();
                } else if ("PROTECT_EYES".equals(tag)) {
                    ArrayMap<String, String> map = new ArrayMap<>();
                    // The reported value is the state being switched to, read before the toggle:
                    // "1" means turning eye protection on.
                    map.put("tg", ConfigMgr.getInstance().getReadConfig().mProtectEyes ? "0" : "1");
                    BEvent.event("ep_cartoon", map);
                    Util.changeProtectEyesMIUILocal(!ConfigMgr.getInstance().getReadConfig().mProtectEyes);
                    // This reads the config again after the toggle. It assumes
                    // changeProtectEyesMIUILocal has already stored the new value; otherwise the
                    // icon shows the old state.
                    if (ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
                        win.setEyeProctectBg(R.drawable.menu_eyes_icon2);
                        Util.setContentDesc(view, "eye_protect/on");
                    } else {
                        win.setEyeProctectBg(R.drawable.menu_eyes_icon1);
                        Util.setContentDesc(view, "eye_protect/off");
                    }
                } else if ("FULL_SCREEN_FLIP".equals(tag)) {
                    // The new value is computed up front and used for the icon, the report ("1"
                    // means on) and the config, so all three agree.
                    boolean mode = !ConfigMgr.getInstance().getReadConfig().mEnableFullScreenNextPage;
                    if (mode) { //mode 是将要切换成的效果
                        win.setFullScreenNextPage(R.drawable.menu_fullscreen_flip_y);
                        Util.setContentDesc(view, "full_screen_paging/on");
                    } else {
                        win.setFullScreenNextPage(R.drawable.menu_fullscreen_flip);
                        Util.setContentDesc(view, "full_screen_paging/off");
                    }
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("tg", mode ? "1" : "0");
                    BEvent.event("mu050813", map);
                    configChanger.enableFullScreenNextPage(mode);
                } else if ("SETTING".equals(tag)) {
                    BEvent.event("moreSetup");
                    windowReadFont.close();
                    showReaderSettings();
                }
            }
        });
        win.setOnViewLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                String tag = (String) view.getTag();
                boolean result = false;
                if ("PROTECT_EYES".equals(tag)) {
                    // A long press on the eye-protection button dismisses the menu and opens its
                    // settings screen. Returning true consumes the press only for that tag.
                    mControl.dissmiss(windowReadFont.getId());
                    BEvent.event("mu050801");
                    Intent eIntent = new Intent(getActivity(), ActivitySettingProtectEyes.class);
                    getActivity().startActivity(eIntent);
                    Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
                    result = true;
                }
                return result;
            }
        });
    }

    // 初始化转屏菜单显示状态
    private void initScreenAdjustMenu(WindowReadType win) {

        // Despite the name, isScreenH holds isScreenPortrait(). It picks the label that offers the
        // other orientation.
        boolean isScreenH = activity.isScreenPortrait();
        boolean isVip = PrivilegeManager.getInstance().isAvailable(true);
        win.setAdjustScreenStatus(isScreenH, isVip ? R.drawable.menu_screen_icon_h_vip : R.drawable.menu_screen_icon_h, isScreenH ? APP.getString(R.string.dialog_menu_read_screen_H) : APP.getString(R.string.dialog_menu_read_screen_V));
        win.setPageItemSelector(ConfigMgr.getInstance().getReadConfig().mBookEffectMode); //选中当前翻页模式
    }

    /**
     * TTS checks run in order: a fee page, then a book with TTS turned off, then the plugin
     * version. A null book skips the TTS-disabled check.
     */
    private void startTts() {
        if (layoutCore.isHtmlFeePageCur()) {
            APP.showToast(R.string.book_pre_read_tts);
        } else if (book != null && !book.isTtsEnabled()) {
            APP.showToast(R.string.book_forbiden_tts);
        } else {  //need tts plugin

            String fileName = FileDownloadConfig.getDownloadFullPath("plugin_tts");
            FileDownload task = FileDownloadManager.getInstance().getTask(fileName);

            float currVersion = SPHelperTemp.getInstance().getFloat("tts_plug_version", 0.0f);
            PluginItem plugin = new PluginItem("plugin_tts");
            // An installed plugin with a version below 2.0 always takes the legacy path, whatever
            // the download state.
            if (plugin.isInstall(0, false) && plugin.getCurrVersion() < 2.0) {
                ttsController.handleLegacyPlugin();
            } else {

                double newestVersion = PluginUtil.getPluginNewestVersion("plugin_tts");
                // The update path is taken only when a download task exists and the stored version
                // is older than the newest one. The newest version is saved before the update is
                // handled, so the same version is not offered again.
                if (task != null && currVersion < newestVersion) {
                    if (plugin.hasUpdate(newestVersion)) {

                        SPHelperTemp.getInstance().seFloat("tts_plug_version", (float) newestVersion);
                        ttsController.handlePluginUpdate();
                    } else {

                        ttsController.start();
                    }
                } else {

                    ttsController.start();
                }
            }
        }
    }

    private JNIDividePageCallback mDividePageCallback;

    private JNINavigationCallback mNavigationCallback;

    /**
     * Binds the progress bar. A page-count mode (isPageMode) moves by page number; otherwise
     * positions run from 0 to 10000 and are divided down to a fraction. For example, 2500 becomes
     * 0.25.
     */
    private void initReadMenuBar(final ReadMenu_Bar win) {
        boolean isPageMode = ConfigMgr.getInstance().getReadConfig().mEnableShowPositionByPage;
        win.initWindowReadProgress(layoutCore, isPageMode, 0, layoutCore.isTwoPage() ? 2 : 1);
        // The position is captured once, when the menu is built. Every jump records this same
        // position, so an undo returns to where the menu was opened.
        final String showTimePosition = layoutCore.getPosition();
        win.setListenerChangeSeek(new OnSeekChangeListener() {
            @Override
            public void onSeekChanged(View view, float curpos) {
                book.recordPosition(showTimePosition);
                // isPageMode is a local variable read inside anonymous classes, so it must stay
                // effectively final.
                if (isPageMode) {

                    book.jumpToPage((int) curpos);
                } else {
                    book.jumpToPercent(curpos / 10000);
                }
                BEvent.event("bkmu1002");
            }
        });
        win.setListenerSeekBtnClick(new ListenerSeekBtnClick() { // 进度条按钮单击事件

            @Override
            public void onClick(int cur, int direction, boolean isLast, boolean isFirst) {
                book.recordPosition(showTimePosition);
                // For books of type 10, the last button moves to the next chapter instead of the
                // next page. Otherwise the two branches behave the same.
                if (book.getBookItem().mType != 10) {

                    if (isFirst) {
                        book.prevPage(0, 0);
                    } else if (isLast) {
                        book.nextPage(0, 0);
                    } else {
                        if (isPageMode) {

                            book.jumpToPage(cur + direction);
                        } else {
                            // A direction of 0 moves nothing in percent mode.
                            if (direction > 0) {
                                book.nextPage(0, 0);
                            } else if (direction < 0) {
                                book.prevPage(0, 0);
                            }
                        }
                    }
                } else {

                    if (isLast) {
                        book.nextChapter();
                    } else if (isFirst) {
                        book.prevPage(0, 0);
                    } else {
                        if (isPageMode) {

                            book.jumpToPage(cur + direction);
                        } else {
                            if (direction > 0) {
                                book.nextPage(0, 0);
                            } else if (direction < 0) {
                                book.prevPage(0, 0);
                            }

                        }
                    }
                }
            }
        });
        win.setPreNextClickListener(new View.OnClickListener() { // 进度条左右两个按钮的监听

            @Override
            public void onClick(View v) {
                String tagCommond = (String) v.getTag();
                // The tag is compared without regard to case. A view with no tag throws a
                // NullPointerException here.
                if (tagCommond.equalsIgnoreCase("Reset")) {
                    String lastPosition = book.getLastPosition();
                    // Reset does nothing when no position has been recorded yet.
                    if (lastPosition != null) {

                        book.jumpToPosition(lastPosition);
                    }
                    updateIdeaEntrance(win);
                } else if (tagCommond.equalsIgnoreCase("Pre")) {
                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("tg", String.valueOf(0));
                    map.put("cid", String.valueOf(book.getBookItem().mBookID));
                    BEvent.event("bkmu1001", map);
                    // The position is recorded before the chapter check, so it is saved even when
                    // the boundary toast is shown instead of moving.
                    book.recordPosition(showTimePosition);
                    // 上一章
                    if (!book.hasPrevChapter()) {
                        APP.showToast(R.string.read_pre_Chap_frist);
                    } else {

                        book.prevChapter();
                    }
                    updateIdeaEntrance(win);
                } else if (tagCommond.equalsIgnoreCase("Next")) {

                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("tg", String.valueOf(1));
                    map.put("cid", String.valueOf(book.getBookItem().mBookID));
                    BEvent.event("bkmu1001", map);
                    book.recordPosition(showTimePosition);
                    FeeTracker.getInstance().setSource("CLI_bkmu1001", "ReadMenu");
                    // 下一章
                    if (!book.hasNextChapter()) {
                        APP.showToast(R.string.read_next_Chap_last);
                    } else {

                        book.nextChapter();
                    }
                    updateIdeaEntrance(win);
                }
            }
        });

        // A divide-page callback exists only in page mode; in percent mode it stays null. The
        // value 99 marks the divide as finished.
        if (isPageMode) {
            mDividePageCallback = new JNIDividePageCallback() {

                @Override
                public void onStart() {
                }

                @Override
                public void onEnd() {
                    win.onChangeDivideStatus(99);
                }

                @Override
                public void onChange(int progress) {
                    win.onChangeDivideStatus(progress);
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
    }

    /**
     * The idea entrance becomes INVISIBLE rather than GONE, so the bar keeps its layout.
     */
    private void updateIdeaEntrance(ReadMenu_Bar win) {
        // 控制笔记入口显示状态
        boolean isSupport = layoutCore.isCurtPageSupportWriteIdea();
        win.setIdeaEntranceVisibility(isSupport ? View.VISIBLE : View.INVISIBLE);

        if (isSupport && book != null && book.getBookItem() != null && book.getBookItem().mBookID > 0) {
            // The guide is posted so it runs after layout. Support is checked again because the
            // page can change before the post runs.
            frameLayout.post(new Runnable() {
                @Override
                public void run() {
                    if (layoutCore.isCurtPageSupportWriteIdea() && GuideManager.shouldShow("guide_idea_menu_bottom", 1001)) {
                        if (guideHelper == null) {
                            guideHelper = new GuideHelper();
                        }
                        guideHelper.show(getActivity(), frameLayout, "guide_idea_menu_bottom");
                    }
                }
            });
        }
    }

}
