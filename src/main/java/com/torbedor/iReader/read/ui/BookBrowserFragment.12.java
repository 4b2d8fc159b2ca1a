package com.torbedor.iReader.read.ui;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import catalog.BookmarkListAdapter;
import catalog.ChapterListAdapter;
import catalog.NoteListAdapter;
import catalog.OnCatalogItemClickListener;
import catalog.ReadStatusView;
import epub.task.ChapPackDownloader;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.parser.EBK3ChapterItem;
import com.torbedor.iReader.JNI.parser.SerialEpubChapterItem;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.core.ebk3.CatalogListener;
import com.torbedor.iReader.core.ebk3.EbkCatalogLoader;
import com.torbedor.iReader.core.ebk3.EbkDownloader;
import com.torbedor.iReader.core.fee.FeeStatistics;
import com.torbedor.iReader.guide.GuideManager;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Book.BookModel;
import com.torbedor.iReader.read.Config.BackgroundImage;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.ConfigSummary;
import com.torbedor.iReader.read.Config.ReadLayout;
import com.torbedor.iReader.read.Config.ReadStyle;
import com.torbedor.iReader.read.Config.UserStoreConfig;
import com.torbedor.iReader.read.HighLine.ViewHighLight;
import com.torbedor.iReader.setting.ui.ActivityReaderSetting;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ChapterFeePresenter;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.iReader.ui.window.WindowCustomBackgroundTheme;
import com.torbedor.iReader.ui.window.WindowReadCustomDistance;
import com.torbedor.iReader.ui.window.WindowReadFont;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class BookBrowserFragment extends BaseFragment<ChapterFeePresenter> implements JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, ReadUiCallback {

    public static boolean sEnabled;

    public static boolean sStatusFlag = false;
    public BookModel book;
    public ConfigChanger configChanger;
    public LayoutCore layoutCore;
    public MotionEvent touchEvent = null;
    public BookView bookView;
    public String bookPath;
    public boolean isBookOpened;
    public String bookType = "";
    private int adHeight;
    private ZoomGestureHandler bookCallback;
    private Activity_BookBrowser_TXT activity;
    private boolean isLandscape;
    private AbsWindow absWindow;
    private WindowCustomBackgroundTheme customThemeWindow;
    private String adId;
    private long lastTouchTime;
    private ViewHighLight viewHighLight;
    private ReadMenu_Bar readMenuBar;
    private boolean hasPendingLoad;
    private boolean isAutoFlipping;
    private Rect mHighLightRect;
    private String bookId;
    private boolean mIsCloudBook;
    private boolean mNeedRefresh;
    private int lastChapterId = -1;
    private int lastPageIndex = -1;
    private boolean isCloudSyncAllowed;
    private boolean isChapPackShown;
    private ReadStatusView mBrowserLayout;
    private IdeaManager ideaManager;
    private VideoWindow videoWindow;
    private AudioWindow audioWindow;
    private View contentView;
    /**
     * Cancelling ends the reader with fail code 2 and then closes the activity.
     */
    class CancelExitListener implements APP.OnDialogCancelListener {

        @Override
        public void onCancel(Object obj) {
            finishWithFailCode(2);
            getActivity().finish();

        }
    }
    class DownloadCancelListener implements APP.OnDialogCancelListener {

        @Override
        public void onCancel(Object obj) {
            // obj is taken as the download key given to EbkDownloader. After the cancel, auto
            // scroll stops and the core is told the chapter download failed.
            EbkDownloader.getInstance().cancel((String)obj);
            layoutCore.onStopAutoScroll();
            layoutCore.notifyDownLoadChapFinish(false);
        }
    }
    /**
     * Holds the fragment weakly, so a listener kept by IdeaManager does not keep a closed reader
     * alive.
     */
    private static class ChapterChangeListener implements IdeaManager.IdeaChangeListener{
        private WeakReference<BookBrowserFragment> fragmentRef;
        public ChapterChangeListener(BookBrowserFragment fragment){
            fragmentRef = new WeakReference<BookBrowserFragment>(fragment);
        }
        @Override
        public void onChapterIdsChanged(boolean isPercent, ArrayList<Integer> ids) {
            if(fragmentRef != null && fragmentRef.get() != null  && fragmentRef.get().layoutCore != null) {
                // Ideas on other chapters do not touch the page. Only a change on the chapter now
                // shown reapplies the config and refreshes.
                if(ids.contains(fragmentRef.get().currentChapterId)) {
                    fragmentRef.get().layoutCore.applyConfigChange();
                    fragmentRef.get().scheduleRefresh();
                }
            }
        }
    }
    private void showReaderSettings() {
        BEvent.event("bkmu12");
        bookView.requestRender();
        // The settings screen opens 300 ms after a render request, which gives the page time to
        // draw first. The status bar is restored before the activity is started.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                restoreStatusBar();
                Intent data = new Intent(getActivity(), ActivityReaderSetting.class);
                data.putExtra("setting_type", "default");
                startActivityForResult(data, 17);
                Util.overridePendingTransition(getActivity(), com.vellelor.iReader.shiguang.R.anim.push_left_in,
                        com.vellelor.iReader.shiguang.R.anim.push_left_out);
            }
        }, 300);
    }

    private void showCatalogAndNotes(boolean isReload) {
        // The catalog view is created once and kept until it closes. Its listeners are set again
        // on every call.
        if (mBrowserLayout == null) {
            mBrowserLayout = new ReadStatusView(getActivity());
            mBrowserLayout.setIdeaManager(ideaManager);
        }

        mBrowserLayout.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onOpened(int windowIndex) {

            }

            @Override
            public void onClosed(int windowIndex) {
                // On close the view is released and dropped, and the catalog listener is cleared
                // so the loader no longer refers to it. A cloud book with no book item clears it
                // under the id "0".
                mBrowserLayout.release();
                mBrowserLayout = null;
                if (isCloudBook()) {
                    String bookId = "0";
                    if (book != null && book.getBookItem() != null) {
                        bookId = book.getBookItem().mBookID + "";
                    }
                    ChapPackDownloader.getInstance().setCatalogListener(bookId, null);
                } else {
                    EbkCatalogLoader.getInstance().setCatalogListener((CatalogListener) null);
                }
            }
        });

        mBrowserLayout.setOnItemClickListener(new OnCatalogItemClickListener() {

            @Override
            public void onItemClick(Object obj, Object sender, int type) {
                mControl.dissmiss(900000001);
                if (sender instanceof ChapterListAdapter) {
                    ChapterItem chapItem = (ChapterItem) obj;
                    layoutCore.onGotoChap(chapItem.getId());
                    FeeStatistics.getInstance().recordClick("CLI_bkmu0901", "chapList");
                    ArrayMap<String, String> map = new ArrayMap<String, String>();
                    // The reported cid is one-based, while the core chapter id is zero-based:
                    // chapter id 0 is sent as "1".
                    map.put("cid", String.valueOf(chapItem.getId() + 1));
                    BEvent.event("bkmu0901", map);
                } else if (sender instanceof BookmarkListAdapter) {
                    BookMark bookMark = (BookMark) obj;
                    layoutCore.onGotoPosition(bookMark.mPositon);
                    BEvent.event("bkmarkList");
                } else if (sender instanceof NoteListAdapter) {
                    if (obj instanceof BookHighLight) {
                        layoutCore.onGotoPosition(((BookHighLight) obj).positionS);
                    } else {
                        layoutCore.onGotoPosition(((PercentIdeaBean) obj).positionE);
                    }
                    BEvent.event("notesList");
                }
            }

            @Override
            public void onItemLongClick(Object obj, Object sender, int type) {
                // Long clicks on chapters do nothing. Only bookmarks and notes show options.
                if (!(sender instanceof ChapterListAdapter)) {
                    if (sender instanceof BookmarkListAdapter) {
                        mBrowserLayout.showBookmarkOptions(getActivity(), obj);
                    } else if (sender instanceof NoteListAdapter) {
                        mBrowserLayout.showNoteOptions(getActivity(), obj, type);
                    }
                }
            }
        });

        // A zero width and height are passed when the content view does not exist yet.
        mBrowserLayout.show(mControl, book, layoutCore, configChanger.getRenderConfig(),
                contentView != null ? contentView.getWidth() : 0,
                contentView != null ? contentView.getHeight() : 0, adHeight);
    }
    /**
     * Rebuilds the core catalog from EBK3 items. The list is cleared only when the book has
     * chapters, so an empty list keeps the old catalog and returns false.
     */
    private boolean loadCatalog() {
        boolean isSucess = false;
        if (layoutCore != null) {
            List<ChapterItem> catalogs = book.getChapterList(false);
            if (catalogs != null) {
                int count = catalogs.size();
                if (count > 0) {
                    // The clear, start, items and over calls must come in this order: the start
                    // call comes after the clear, and over is called once after the last item.
                    layoutCore.clearCatalogList();
                    layoutCore.addCatalogStart(book.getBookName(),
                            book.getAuthor());
                    for (int i = 0; i < count; ++i) {
                        ChapterItem chapItem = catalogs.get(i);
                        // Entries that are not EBK3ChapterItem are skipped, but they still count
                        // toward the size that decides success.
                        if (chapItem != null && chapItem instanceof EBK3ChapterItem) {
                            EBK3ChapterItem item = (EBK3ChapterItem) chapItem;
                            layoutCore.addCatalogItem(item.mName,
                                    item.mWordCount, item.getChapIndex(),
                                    item.getEditVersion(), item.isDeleted());
                        }
                    }
                    layoutCore.addCatalogOver();
                    isSucess = true;
                }
            }
        }
        return isSucess;
    }

    /**
     * Builds the catalog for a cloud serial book only. Non-SerialEpub items are skipped, and
     * success is returned only when the chapter list has at least one entry.
     */
    private boolean loadSerialCatalog() {
        boolean isSucess = false;
        if (layoutCore != null && isCloudBook()) {
            List<ChapterItem> catalogs = book.getChapterList(false);

            if (catalogs != null) {
                int count = catalogs.size();

                if (count > 0) {
                    layoutCore.clearCatalogList();
                    layoutCore.addCatalogStart(book.getBookName(),
                            book.getAuthor());

                    for (int i = 0; i < count; ++i) {
                        ChapterItem chapItem = catalogs.get(i);
                        if (chapItem != null
                                && chapItem instanceof SerialEpubChapterItem) {
                            SerialEpubChapterItem item = (SerialEpubChapterItem) chapItem;
                            layoutCore.addCatalogItem(item.mName,
                                    item.mWordCount, item.getChapIndex(),
                                    item.getEditVersion(), item.isDeleted());

                            // A null file list becomes "" so that split(";") cannot throw.
                            // "".split(";") gives one empty entry, so each chapter still passes a
                            // one-element file array.
                            if (item.mChapFiles == null)
                                item.mChapFiles = "";

                            layoutCore
                                    .addCatalogData(
                                            item.getChapIndex(),
                                            item.mLevel,
                                            item.mChapFiles.split(";"),
                                            TextUtils.isEmpty(item.mChapWords) ? null
                                                    : parseIntArray(item.mChapWords
                                                    .split(";")),
                                            TextUtils.isEmpty(item.mChapSizes) ? null
                                                    : parseIntArray(item.mChapSizes
                                                    .split(";")));
                        }
                    }

                    layoutCore.addCatalogOver();
                    // Cloud sync is allowed only after a full serial catalog has been handed to
                    // the core.
                    isCloudSyncAllowed = true;
                    isSucess = true;
                }
            }
        }
        return isSucess;
    }

    // Entries that are not numbers become -1.
    private static int[] parseIntArray(String[] strs) {
        int[] retValues = null;
        if (strs != null && strs.length != 0) {
            retValues = new int[strs.length];
            for (int i = 0; i < strs.length; i++) {
                try {
                    retValues[i] = Integer.parseInt(strs[i].trim());
                } catch (NumberFormatException ex) {
                    retValues[i] = -1;
                }
            }
        }
        return retValues;
    }
    private void showThemeWindow() {
        // If guide "guideOld19" is showing, message 910034 is sent before the window opens.
        if (GuideManager.isShowing("guideOld19")) {
            Message msg = Message.obtain();
            msg.what = 910034;
            APP.sendMessage(msg);
        }
        final WindowCustomBackgroundTheme win = new WindowCustomBackgroundTheme(getActivity().getApplicationContext());
        customThemeWindow = win;
        customThemeWindow.setOnViewClickListener(new WindowCustomBackgroundTheme.OnViewClickListener() {
            @Override
            /**如果点击了颜色,则需要切换控件的选中状态*/
            public void onItemClick(View v, int viewtype, ConfigSummary summry) {
                WindowReadFont win = (WindowReadFont) mControl.getWindow(900000001);
                if (win != null) {
                    win.changeThemeSelected(summry);
                }

                // The theme is switched before the font or background change, so the change is
                // applied on top of the chosen theme.
                configChanger.themeTo(summry.name);
                switch (viewtype) {
                    case 1:
                        int id = (Integer) v.getTag();
                        configChanger.fontColorTo(id);

                        ArrayMap<String, String> map = new ArrayMap<String, String>();
                        map.put("ztys", String.valueOf(id));
                        BEvent.event("bkmu060301", map);

                        break;

                    case 2:
                        // Names starting with "theme_bg_yejian" turn on night mode. Any other
                        // theme records the current theme and turns night mode off.
                        if (summry.name.startsWith("theme_bg_yejian")) {
                            ConfigMgr.getInstance().getReadConfig().changeReadNight(summry.name);
                            ConfigMgr.getInstance().getGeneralConfig().changeNight(true);
                        } else {
                            ConfigMgr.getInstance().getGeneralConfig().changeReadStyleRec(ConfigMgr.getInstance().getReadConfig().mUseTheme);
                            ConfigMgr.getInstance().getGeneralConfig().changeNight(false);
                        }
                        // An Integer tag is a solid background color. Any other tag is taken to be
                        // a BackgroundImage.
                        Object tag = v.getTag();
                        if (tag instanceof Integer) {
                            int color = (Integer) tag;
                            configChanger.bgColorTo(color);
                        } else {
                            BackgroundImage bgThumb = (BackgroundImage) v.getTag();
                            configChanger.useBgImg(true);
                            configChanger.bgImgTo(bgThumb.imagePath);
                        }

                        break;
                    default:
                        break;
                }
            }

            @Override
            /**此处处理点击换背景和保存成功的回调*/
            public void onViewClick(View v, int type, ConfigSummary summry) {
                switch (type) {
                    case 3:
                        BEvent.event("bkmu_bkg");

                        // Any pending image-open callback is removed before a new one is posted,
                        // so quick repeated taps open the picker only once.
                        getHandler().removeCallbacks(mOpenImageRunnable);
                        getHandler().postDelayed(mOpenImageRunnable, 200);
                        EventMapData data3 = new EventMapData();
                        data3.page_type = "reading";
                        data3.page_name = "书籍阅读页";
                        data3.page_key = getPageKey();
                        data3.cli_res_type = "image";
                        data3.block_type = "background";
                        data3.block_name = "自定义背景";
                        Util.clickEvent(data3);
                        break;

                    case 4:
                        configChanger.themeTo(summry.name);
                        if (summry.name.startsWith("theme_bg_yejian")) {
                            ConfigMgr.getInstance().getReadConfig().changeReadNight(summry.name);
                            ConfigMgr.getInstance().getGeneralConfig().changeNight(true);
                        } else {
                            ConfigMgr.getInstance().getGeneralConfig().changeReadStyleRec(ConfigMgr.getInstance().getReadConfig().mUseTheme);
                            ConfigMgr.getInstance().getGeneralConfig().changeNight(false);
                        }
                        // After a theme restore, the stored user background and font color are
                        // applied again on top of the theme.
                        reloadChapterHtml(-2);

                        UserStoreConfig theme = ConfigMgr.getInstance().getConfig_UserStore();

                        if (theme.useBgImg) {
                            configChanger.useBgImg(true);
                            configChanger.bgImgTo(theme.bgImgPath);
                        } else {
                            configChanger.bgColorTo(theme.bgColor);
                        }
                        configChanger.fontColorTo(theme.fontColor);
                        WindowReadFont winFont = (WindowReadFont) mControl.getWindow(900000001);
                        if (winFont != null) {
                            winFont.changeThemeSelected(summry);
                        }
                        APP.showToast("设置成功");
                        EventMapData data2 = new EventMapData();
                        data2.page_type = "reading";
                        data2.page_name = "书籍阅读页";
                        data2.page_key = getPageKey();
                        data2.cli_res_type = "recovery";
                        data2.block_type = "background";
                        data2.block_name = "自定义背景";
                        Util.clickEvent(data2);
                        break;

                    default:
                        break;
                }
            }

        });
        win.setWindowInfo(APP.isScreenPortrait, isImmersiveMode(), lastChapterId, lastPageIndex);
        mControl.show(900000002, win);

    }
    /**
     * @category 调整自动滚屏速度
     */
    private void adjustAutoScrollSpeed(int type) {
        // type is the signed step added to the stored speed, and the result is clamped to 1..100
        // before it is saved and passed to the layout core.
        int speed = ConfigMgr.getInstance().getReadConfig().mAutoScrollSpeed;
        speed += type;
        // Speeds above 100 are lowered to 100.
        if (speed > 100)
            speed = 100;
        // Speeds below 1 are raised to 1.
        if (speed < 1)
            speed = 1;

        configChanger.autoScrollSpeedTo(speed);
        layoutCore.setConfigScrollSpeed(speed);
        // The toast shows 101 - speed, so the stored range 1..100 appears reversed: a stored 1
        // shows as 100 and a stored 100 shows as 1.
        APP.showToast(APP.getString(com.vellelor.iReader.shiguang.R.string.tip_scroll_speed) + (101 - speed));
    }
    private void showDistanceWindow(ConfigSummary summry) {

        final WindowReadCustomDistance win;
        if (GuideManager.isShowing("guideOld19")) {
            Message msg = Message.obtain();
            msg.what = 910034;
            APP.sendMessage(msg);
        }
        win = new WindowReadCustomDistance(getActivity().getApplicationContext());
        absWindow = win;
        absWindow.isImmersive = isImmersiveMode();
        win.setCustomSummary(summry);
        win.setListenerSeek(new ListenerSeek() {
            @Override
            public void onSeek(View v, int progress, int max) {
            }

            @Override
            public void adjust(View v, int progress, int max) {
                // The style and layout of the custom summary are applied before the changed
                // spacing, so the spacing lands on that style and not on the one used before.
                ConfigSummary summry = win.getCustomSummary();
                if (summry != null) {
                    configChanger.styleTo(summry.name);
                    configChanger.layoutTo(summry.name, 0, isLandscape, isBookLoaded());

                }

                if (win.mDuanLine_SeekBar == v) {
                    // Progress is in tenths: a progress of 12 sets a section space of 1.2.
                    float d1 = progress / 10.0f;
                    configChanger.sectSpaceTo(d1);
                } else if (win.mLineLine_SeekBar == v) {
                    float d1 = progress / 10.0f;
                    configChanger.lineSpaceTo(d1);
                } else if (win.mUDLine_SeekBar == v) {
                    // Progress is in hundredths of an inch, converted to pixels for the current
                    // screen: a progress of 30 means 0.3 inch.
                    float in1 = progress / 100.0f;
                    int d1 = Util.inToPixel(getActivity().getApplicationContext(), in1);
                    configChanger.paddingTBTo(d1, isBookLoaded());
                } else if (win.mLRLine_SeekBar == v) {
                    float in1 = progress / 100.0f;
                    int d1 = Util.inToPixel(getActivity().getApplicationContext(), in1);
                    configChanger.paddingLRTo(d1, isBookLoaded());
                }

                WindowReadFont winFont = (WindowReadFont) mControl.getWindow(900000001);
                if (winFont != null) {
                    winFont.changeStyleSelected(summry);
                }
                BEvent.event("bkmu0605");

            }
        });

        win.setListenerWindowStatus(new ListenerWindowStatus() {
            @Override
            public void onOpened(int windowIndex) {


            }

            @Override
            public void onClosed(int windowIndex) {
                absWindow = null;
            }
        });

        win.setOnResetListener(new Runnable() {
            @Override
            public void run() {
                ConfigSummary summry = win.getCustomSummary();

                if (summry != null) {
                    configChanger.styleTo(summry.name);
                    WindowReadFont winFont = (WindowReadFont) mControl.getWindow(900000001);
                    // winFont is used without a null check, so a reset assumes window 900000001 is
                    // still open.
                    ConfigSummary s = winFont
                            .getStyle2Layout(summry.name);

                    configChanger.layoutTo(s.name, 0,
                            isLandscape, isBookLoaded());
                    scheduleRefresh();
                }

                EventMapData data = new EventMapData();
                data.page_type = "reading";
                data.page_name = "书籍阅读页";
                data.page_key = getPageKey();
                data.cli_res_type = "recovery";
                data.block_type = "distance";
                data.block_name = "自定义间距";
                Util.clickEvent(data);
            }
        });

        mControl.show(900000002, win);

        ReadStyle c =
                ReadStyle.load(
                        ConfigMgr
                                .getInstance()
                                .getReadConfig().mUseStyle);
        ReadLayout b =
                ReadLayout.load(
                        ConfigMgr
                                .getInstance()
                                .getReadConfig().mUseLayout, 0);
        // paddingTop and paddingLeft are in inches here, because adjust() divides progress by 100
        // and converts the result with inToPixel.
        float fbili = b.paddingTop * 100;
        float fbila = b.paddingLeft * 100;
        // Distance seek bars work in hundredths of an inch for padding and tenths for spacing,
        // matching adjust(): a padding of 0.25 shows as 25, a line space of 1.5 as 15. Math.rint
        // rounds to the nearest integer so float error such as 0.2499 still gives 25.
        int jlbl = (int) Math.rint(fbili);
        int jlbr = (int) Math.rint(fbila);
        float fjlbl = c.lineSpace * 10;
        float fjlbr = c.sectSpace * 10;
        int jlbu = (int) Math.rint(fjlbl);
        int jlbd = (int) Math.rint(fjlbr);
        // Each maximum is scaled the same way as its current value, so the bar range and position
        // share one unit.
        win.setLRDistance((int) (ReadLayout.paddingLRMax * 100), 0, 1, jlbr);
        win.setUDDistance((int) (ReadLayout.paddingTBMax * 100), 0, 1, jlbl);
        win.setLineDistance((int) (ReadStyle.lineSpaceMax * 10), 0, 1, jlbu);
        win.setDuanDistance((int) (ReadStyle.sectSpaceMax * 10), 0, 1, jlbd);
        // setInited is called last, after the ranges and positions are set.
        win.setInited(true);
    }

    // WindowManager.LayoutParams.buttonBrightness is reached by reflection.
    static class ButtonBrightnessHelper {
        static private Field buttonBrightnessField;

        /**
         * The field is looked up once and cached. A failed lookup leaves it null, so
         * setButtonBrightness does nothing afterward.
         */
        static boolean isSupported() {
            boolean isSucess = true;
            try {
                if (buttonBrightnessField == null)
                    buttonBrightnessField = Class.forName("android.view.WindowManager$LayoutParams").getField("buttonBrightness");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                isSucess = false;
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
                isSucess = false;
            }
            return isSucess;
        }

        static void setButtonBrightness(WindowManager.LayoutParams lp, float value) {
            if (buttonBrightnessField != null) {
                try {
                    // Reflection errors are printed and ignored, and lp keeps its old value.
                    buttonBrightnessField.setFloat(lp, value);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    class BundleKeys {
        static final String locationKey = "location";
        static final String dataKey = "data";
        static final String callbackKey = "callback";
        static final String beforeCloseKey = "before_close";
    }
}
