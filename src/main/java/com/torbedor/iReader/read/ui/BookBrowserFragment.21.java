package com.torbedor.iReader.read.ui;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.support.v4.util.ArrayMap;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import com.vellelor.iReader.shiguang.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Entrance.EntranceHelper;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNIHtmlItem;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.Plug.Tts.TTSStatus;
import com.torbedor.iReader.View.box.NightShadowBookBrowserFrameLayout;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cloud3.vo.CloudBookmarkCallback;
import com.torbedor.iReader.cloud3.vo.CloudNoteRsp;
import com.torbedor.iReader.core.ebk3.EbkDownloader;
import com.torbedor.iReader.core.ebk3.EbkTaskManager;
import com.torbedor.iReader.core.fee.FeeHelper;
import com.torbedor.iReader.core.serializedEpub.ChapPackKeys;
import com.torbedor.iReader.dict.DictWrapper;
import com.torbedor.iReader.guide.GuideHelper;
import com.torbedor.iReader.guide.GuideManager;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.module.idriver.business.IReadWidget;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.plugin.DictPlugin;
import com.torbedor.iReader.plugin.DictPlugin2;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookModel;
import com.torbedor.iReader.read.Book.TxtBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Tts.TtsController;
import com.torbedor.iReader.task.BookTask;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.presenter.ChapterFeePresenter;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.bookCityWindow.BookCityWindowManager;
import com.torbedor.iReader.ui.view.bookCityWindow.CloseIconListener;
import com.torbedor.iReader.ui.view.bookCityWindow.CommonWindow;
import com.torbedor.iReader.ui.view.bookCityWindow.JsCallbackListener;
import com.torbedor.iReader.ui.view.bookCityWindow.WindowWebView;
import com.torbedor.iReader.ui.view.widget.dialog.DefaultView;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import cloudnote.NoteSyncManager;
import epub.task.ChapPackTaskManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

/**
 * Reading screen fragment that connects the native layout engine (LayoutCore) to Android UI: key
 * input, fee pages, cloud progress, bookmarks, web windows and dictionary plugins.
 */
public class BookBrowserFragment extends BaseFragment<ChapterFeePresenter> implements JNIEventCallback, JNITokenLoader,
        GlobalObserver.EpubFontSwitchObserver, ReadUiCallback
{
    public static boolean sNeedRestart = false;
    private boolean isInited;
    private boolean isExited;
    private HighLighter highLighter;
    private TtsController ttsController;
    private ReadMenuHelper readMenuHelper;
    private boolean isMenuPending;
    private NightShadowBookBrowserFrameLayout frameLayout;
    private GuideHelper guideHelper;
    private CloudNoteRsp cloudProgress;
    public boolean isFromDrm;
    private boolean isChapPackPending;
    private boolean isCloudSyncAllowed;
    private boolean isCloudChecking;
    private DictPlugin dictPlugin;
    private DictPlugin2 dictPlugin2;
    private boolean isBrightnessChanged;
    private float brightnessLevel;
    private int readMode;
    private Activity_BookBrowser_TXT activity;
    private View contentView;
    private boolean isContentReady;
    private IReadWidget readWidget;
    private BookTask bookTask;
    public LayoutCore layoutCore;
    public ConfigChanger configChanger;
    public BookView bookView;
    public BookModel book;
    public String bookFilePath;
    private boolean hasShownGuide;
    private int pageIndex;
    boolean isSwitching = false;

    /**
     * Holds the fragment weakly, so a registered idea listener does not keep a finished fragment
     * alive.
     */
    private static class ChapterChangeListener implements IdeaManager.IdeaChangeListener
    {
        private WeakReference<BookBrowserFragment> fragmentRef;

        public ChapterChangeListener(BookBrowserFragment fragment)
        {
            fragmentRef = new WeakReference<BookBrowserFragment>(fragment);
        }

        @Override
        public void onChapterIdsChanged(boolean delete, ArrayList<Integer> cids)
        {
            // The fragment may already be collected or not yet laid out; either way there is
            // nothing to refresh.
            if (fragmentRef == null || fragmentRef.get() == null)
                return;
            if (fragmentRef.get().layoutCore == null)
                return;
            // Only a change touching the chapter on screen forces a relayout and refresh; other
            // chapters pick it up when opened.
            if (cids.contains(fragmentRef.get().currentChapterId))
            {
                fragmentRef.get().layoutCore.applyConfigChange();
                fragmentRef.get().scheduleRefresh();
            }

        }
    }

    /**
     * Reaches WindowManager.LayoutParams.buttonBrightness by reflection, so nothing fails on
     * builds where the field is absent.
     */
    static class ButtonBrightnessHelper
    {
        private static Field buttonBrightnessField;

        /**
         * Looks the field up once and caches it. Returns false only when this call's lookup
         * failed; a null field leaves setButtonBrightness doing nothing.
         */
        static boolean loadVipState()
        {
            boolean loadSuc = true;
            if (buttonBrightnessField == null)
            {
                // load field
                try
                {
                    Class c = Class.forName("android.view.WindowManager$LayoutParams");
                    buttonBrightnessField = c.getField("buttonBrightness");
                } catch (ClassNotFoundException e)
                {
                    e.printStackTrace();
                    loadSuc = false;
                } catch (NoSuchFieldException e)
                {
                    e.printStackTrace();
                    loadSuc = false;
                }
            }
            return loadSuc;
        }

        static void setButtonBrightness(WindowManager.LayoutParams lp, float brightness)
        {
            if (buttonBrightnessField != null)
            {
                try
                {
                    buttonBrightnessField.setFloat(lp, brightness);
                } catch (IllegalArgumentException e)
                {
                    e.printStackTrace();
                } catch (IllegalAccessException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Cancelling a chapter download also stops auto scroll and tells the engine the download did
     * not finish (false), so it stops waiting for that chapter.
     */
    class DownloadCancelListener implements APP.OnDialogCancelListener
    {
        @Override
        public void onCancel(Object object)
        {
            EbkDownloader.getInstance().cancelDownload((String) object);
            layoutCore.onStopAutoScroll();
            layoutCore.notifyDownLoadChapFinish(false);
        }
    }

    class ReaderKeyListener implements View.OnKeyListener
    {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event)
        {
            // While a menu window is shown, volume keys return false so the system handles them
            // rather than the page flipper.
            if (mControl.hasShowWindow())
            {
                switch (keyCode)
                {
                    case KeyEvent.KEYCODE_VOLUME_UP:
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        return false;
                }
            }
            // The engine uses its own key codes and actions, so the Android event is mapped before
            // it is passed on.
            int keyCodeJNI = Util.getJNIKeyEventCode(event);
            int keyEventJNI = Util.getJNIKeyEventAction(event);
            return layoutCore.onKey(keyCodeJNI, keyEventJNI);
        }
    }

    public void buyChapter(int vBuy)
    {

        openFeePage(vBuy, false);
    }

    private String bookId;


    private CommonWindow webWindow;
    private WindowWebView webView;

    /**
     * Opens the chapter pack purchase page. With no network (net type -1) it shows a toast and
     * returns; nothing is started or logged.
     */
    public void openFeePage(int vBuy, boolean isDownLoadChap)
    {
        if (Device.getNetType() == -1)
        {
            APP.showToast(R.string.tip_net_error);
            return;
        }
        Intent intent = new Intent(getActivity(), ActivityFee.class);
        intent.putExtra("start_from", 1);
        int bookID = layoutCore.getBookProperty().getBookId();
        String url = null;
        if (isCloudBook())
        {
            // The catalog index is 0-based and the server chapter id is 1-based. With index 4, the
            // scan starts at chapter 5.
            int chapID = book.getCurrentChapterIndex() + 1;
            if (layoutCore.isHtmlFeePageCur()) 
            {
                chapID = book.getCurrentChapterIndex() + 1;
            }
            
            // Moves ahead to the first chapter that still needs downloading (checked at id - 1,
            // the 0-based index). If none needs it, the loop stops at the chapter count.
            for (; book.getChapterCount() > chapID; ++chapID)
            {
                boolean isLocal = ((TxtBook) book).needDownload(chapID - 1);
                if (isLocal)
                    break;
            }
            
            // Marks a pack order as in progress, so the result of the fee activity can be tied
            // back to it.
            isChapPackPending = true;
            String pk;
            if (isDownLoadChap)
            {
                pk = "client_downchapter";
            } else
                pk = "client_bkOrder";
            url = URL.URL_PACKORDER + "&bid=" + bookID + "&cid=" + chapID + "&pk=" + pk + "&pca=ReadMenu&vBuy=" + vBuy;
        } else
        {
            // Non-cloud books take the chapter from the engine position, also converted to
            // 1-based.
            int chapID = core.getPositionChapIndex(layoutCore.getPosition()) + 1;
            String tempPath = PATH.getChapDir();
            File chapDir = new File(tempPath);
            // Without the chapter cache directory no chapter file can be checked, so the order is
            // not opened.
            if (!chapDir.exists())
            {
                APP.showToast(APP.getString(R.string.pack_accept_fail));
                return;
            }
            // Skips chapters the engine does not report missing, and stops at the first missing
            // chapter with no cached file.
            for (; book.getChapterCount() > chapID; ++chapID)
            {
                tempPath = PATH.getChapPathName(bookID, chapID);
                LOG.I("LOG", "bookID:" + bookID + " chapID:" + chapID);
                boolean isNeedChapter = layoutCore.isMissingChap(chapID);
                if (!isNeedChapter)
                    continue;
                File chapFile = new File(tempPath);
                if (!chapFile.exists())
                {
                    break;
                }
            }
            // This path sends chapID + 1 as cid, one more than the cloud path sends.
            url = URL.URL_PACKORDER + "&bid=" + bookID + "&cid=" + (chapID + 1) + "&pk=client_bkOrder&pca=ReadMenu&vBuy=" + vBuy;
        }

        BookCityWindowManager.getInstance().setBookCityLinkListener(mBookCityLinkListener);
        intent.putExtra("feeUrl", url);
        // Request code 4096 identifies the fee page result. The override below also pauses reading
        // timing.
        startActivityForResult(intent, 4096);
        Util.overridePendingTransition(getActivity(), R.anim.slide_in_bottom_500, 0);
        Map<String, String> tempParam = new ArrayMap<String, String>();
        tempParam.put("page_type", "reading");
        tempParam.put("page_key", bookId);
        tempParam.put("cli_res_type", "buy");
        BEvent.clickEvent(tempParam, true, null);
    }

    /**
     * Cloud books are those whose item type is 24; they are the only ones cast to TxtBook for
     * download checks.
     */
    private boolean isCloudBook()
    {
        return book != null && book.getBookItem() != null && book.getBookItem().mType == 24;
    }

    private void loadCloudBookmarks()
    {
        NoteSyncManager.getInstance().syncBookMarks(layoutCore, book.getBookItem().mID, new CloudBookmarkCallback()
        {
            @Override
            public void onLoaded(ArrayList vecs)
            {
                // Bookmark results can arrive off the main thread, so the highlighter and page
                // refresh are posted to the handler.
                getHandler().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (highLighter != null && book != null)
                        {
                            highLighter.setBookMarks(book.getBookMarks());
                            layoutCore.onRefreshPage(false);
                        }
                    }
                });
                int size = vecs == null ? 0 : vecs.size();
                // The fragment may have been torn down while the sync ran; then the cloud progress
                // is dropped.
                if (layoutCore == null || book == null)
                    return;
                if (size > 0)
                {
                    // Only the first returned record is used as cloud reading progress. Message
                    // 2006 asks the handler to compare it with the local position.
                    cloudProgress = (CloudNoteRsp) vecs.get(0);
                    isCloudChecking = false;
                    if (getHandler() != null)
                    {
                        getHandler().sendEmptyMessage(2006);
                    }
                }
            }

            @Override
            public void onError(int warning)
            {
            }
        });
    }

    /**
     * Offers to jump to the cloud reading position only when it lies ahead of the local one. The
     * isCloudChecking flag makes sure the prompt is shown at most once per record.
     */
    private void checkCloudProgress()
    {

        if (layoutCore != null && cloudProgress != null && !isCloudChecking)
        {
            // Cloud books need sync permission first. This returns before the checking flag is
            // set, so a later call can retry.
            if (isCloudBook() && !isCloudSyncAllowed)
                return;
            isCloudChecking = true;
            
            // Temporary chapter positions and empty positions cannot be compared, so the record is
            // skipped.
            if (layoutCore.isTempChapterPosition(cloudProgress.readPosition) || StringUtil.isEmpty(cloudProgress.readPosition) || StringUtil.isEmpty(layoutCore.getPosition()))
            {
                return;
            }
            if (layoutCore.isPositionInCurPage(cloudProgress.readPosition))
            {
                return;
            }
            // A negative result means the local position is before the cloud one. No prompt is
            // shown while TTS is playing or the activity is finishing.
            int com = core.comparePosition(layoutCore.getPosition(), cloudProgress.readPosition);
            if (com < 0 && (ttsController==null||ttsController.getStatus() != TTSStatus.Play) && !isFinishing())
            {
                View rootV = (View) frameLayout.getParent();
                int childCount1 = 0;
                // childCount2 starts at 1 so a missing parent counts as "nothing stacked over the
                // reader". Any extra child or an open menu window blocks the prompt.
                int childCount2 = 1;
                View decorVV = getActivity().getWindow().getDecorView();
                if (decorVV != null && decorVV instanceof ViewGroup)
                {
                    childCount1 = ((ViewGroup) decorVV).getChildCount();
                }
                if (rootV != null && rootV instanceof ViewGroup)
                {
                    childCount2 = ((ViewGroup) rootV).getChildCount();
                }
                if (childCount2 <= 1 && (mControl == null || !mControl.hasShowWindow()) && cloudProgress != null)
                {
                    // The night variant of the message string is chosen to match the current
                    // theme.
                    int getstr = ConfigMgr.getInstance().getGeneralConfig().mEnableNight ? R.string.cloud_load_book_sys_night
                            : R.string.cloud_load_book_sys;
                    String dateStr = null;
                    // Same-day timestamps show as "today", otherwise as a date; the time of day is
                    // always added.
                    if (Util.compareToday(cloudProgress.timestamp, System.currentTimeMillis()))
                    {
                        dateStr = getString(R.string.today);
                    } else
                    {
                        dateStr = Util.getyyyy_MM_dd(cloudProgress.timestamp);
                    }
                    if (!StringUtil.isEmpty(cloudProgress.readPosition))
                    {
                        String chapName = layoutCore.getChapterNameByPosition(cloudProgress.readPosition);
                        LOG.I("LOG", "rsp.mReadpostion:" + cloudProgress.readPosition + " chapName:" + chapName);
                        if (StringUtil.isEmpty(chapName))
                        {
                            chapName = APP.getString(R.string.chap_name_none);
                        }
                        // Fills the format arguments in this order: date, time, device name (with
                        // a fallback when empty), chapter name. The text is parsed as HTML.
                        String ret = String.format(getString(getstr), dateStr, Util.getHH_mm(cloudProgress.timestamp),
                                StringUtil.isEmpty(cloudProgress.deviceName) ? getString(R.string.device_none) : cloudProgress.deviceName, chapName);
                        Spanned spanned = Html.fromHtml(ret);

                        activity.getAlertDialogController().setListenerResult(new IDefaultFooterListener()
                        {
                            @Override
                            public void onEvent(int what, Object object)
                            {
                                // Event 1 leaves the prompt without clearing anything. Event 11
                                // jumps to the cloud position. Any other event just clears and
                                // closes.
                                if (what == 1)
                                {
                                    return;
                                }
                                boolean toChapter = what == 11;
                                if (toChapter)
                                {

                                    if (layoutCore != null && cloudProgress != null)
                                    {
                                        layoutCore.onGotoPosition(cloudProgress.readPosition);
                                    }
                                }
                                clearSelection();
                                if (mControl != null)
                                {
                                    mControl.dissmiss(900000003);
                                }
                                // The record is cleared once handled, so the same progress is not
                                // offered again.
                                cloudProgress = null;

                            }

                        });
                        View contentView = DefaultView.getDefaultContent("", new SpannableStringBuilder(spanned));
                        activity.getAlertDialogController().showDialog(getActivity(), contentView,
                                APP.getString(R.string.syc_read_progress), false, false);

                    }

                }

            }

        }
    }


    // Dismisses a menu window and notifies the read menu helper
    private void dismissMenuWindow(int viewId)
    {
        mControl.dissmiss(viewId);
        if (readMenuHelper != null)
        {
            readMenuHelper.onMenuDismiss();
        }
    }


    private void showGuide(String source)
    {
        // Shown only when GuideManager allows the "guideOld19" guide for key 1001; the helper is
        // created on first use.
        if (GuideManager.shouldShow("guideOld19", 1001))
        {
            if (guideHelper == null)
            {
                guideHelper = new GuideHelper();
            }
            guideHelper.show(getActivity(), frameLayout, "guideOld19");
        }
    }

    /**
     * Returns true when a chapter cache download is running for this book, after asking whether to
     * cancel it and exit. Cloud books use the chap pack task manager keyed by book id; others use
     * the ebk manager keyed by file path.
     */
    private boolean confirmExitWithCache()
    {
        BookItem bi = book == null ? null : book.getBookItem();
        // A missing book item falls back to the fragment's hash code and book id "0", so the task
        // lookups still get a key.
        String bookFile = bi == null ? String.valueOf(hashCode()) : bi.mFile;
        String bid = ChapPackKeys.getTaskKey(bi == null ? "0" : String.valueOf(bi.mBookID));
        boolean has = false;
        if (isCloudBook())
        {
            has = ChapPackTaskManager.getInstance().hasTask(bid);
        } else
        {
            has = EbkTaskManager.getInstance().hasTask(bookFile);
        }
        if (has)
        {
            APP.showDialog(getString(R.string.exit_reading), APP.getString(R.string.chap_download_cache_tip),
                    R.array.chap_cache_download, new IDefaultFooterListener()
                    {
                        @Override
                        public void onEvent(int type, Object object)
                        {
                            switch (type)
                            {
                                // Event 12 cancels the download and exits. Other choices leave the
                                // reader open.
                                case 12:
                                    if (isCloudBook())
                                    {
                                        ChapPackTaskManager.getInstance().cancelTask(bid);
                                    } else
                                    {
                                        EbkTaskManager.getInstance().cancelTask(bookFile);
                                    }
                                    exitReader();
                                    break;
                            }
                        }
                    }, null);

        }
        return has;
    }

    /**
     * Creates a web window, attaches it hidden (GONE) to the activity content and registers it
     * under window type 4. The window manager decides when to show it.
     */
    public void showWebWindow(String url)
    {
        webWindow = new CommonWindow(getActivity());
        webWindow.setSize(3);
        webWindow.setAnimationListener(mWindowEventListener);
        webWindow.setIClickCloseIconListener(new CloseIconListener()
        {

            @Override
            public void onClickClose()
            {
                BookCityWindowManager.getInstance().removeWindow(4, webWindow);
            }
        });
        webView = webWindow.getWebView();
        webView.setmIWbViewProgListener(mWebEventListener);
        webView.loadUrl(url);
        BookCityWindowManager.getInstance().setJsCallbackListener(mJsCallbackListener);
        FrameLayout.LayoutParams viewLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        webWindow.setVisibility(View.GONE);
        getActivity().addContentView(webWindow, viewLayoutParams);
        BookCityWindowManager.getInstance().addWindow(4, webWindow);
    }

    /**
     * Detaches the window and drops the JS callback, so the removed web view no longer receives
     * calls.
     */
    private void removeWebWindow()
    {
        if (webWindow != null)
        {
            ViewGroup parent = (ViewGroup) webWindow.getParent();
            if (parent != null)
            {
                parent.removeView(webWindow);
            }
        }
        webWindow = null;
        webView = null;
        BookCityWindowManager.getInstance().setJsCallbackListener((JsCallbackListener) null);
    }

    class BundleKeys
    {

        static final String callbackKey = "callback";

        static final String dataKey = "data";

        static final String beforeCloseKey = "before_close";
        static final String locationKey = "location";

    }

    private void openBbs()
    {
        // The 250 ms delay lets the menu close first. The lambda reads book and layoutCore when it
        // runs, not when it is posted.
        getHandler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                ArrayMap<String, String> params = new ArrayMap<String, String>();
                params.put("pos", String.valueOf(BID.MenuPosition.bookview_top_menu.ordinal()));
                params.put("bid", String.valueOf(book.getBookItem().mBookID));
                params.put("cid", String.valueOf(layoutCore.getChapIndexCur() + 1));
                BEvent.event("bkmu14", params);
                int cid = getCurrentChapterId2();
                String url = URL.URL_BOOK_BBS + book.getBookItem().mBookID + "&cid=" + cid
                        + "&pk=client_readMenu";
                EntranceHelper.openUrl(getActivity(), url, false, false);
            }
        }, 250);
    }

    /**
     * Returns the 1-based id of the current catalog item, or -1 when there is none or it is not a
     * ChapterItem.
     */
    public int getCurrentChapterId2()
    {
        Object obj = layoutCore.getCatalogItemCur();
        int currentChapterId = -1;
        if (obj == null)
        {
            return currentChapterId;
        }
        if (obj instanceof ChapterItem)
        {
            ChapterItem mChapterItem = (ChapterItem) obj;
            currentChapterId = mChapterItem.getId() + 1;
        }
        return currentChapterId;
    }

    /**
     * Returns an empty string when no ChapterItem is current.
     */
    public String getCurrentChapterName()
    {
        Object obj = layoutCore.getCatalogItemCur();
        String currentChapterName = "";
        if (obj == null)
        {
            return currentChapterName;
        }
        if (obj instanceof ChapterItem)
        {
            ChapterItem mChapterItem = (ChapterItem) obj;
            currentChapterName = mChapterItem.getName();
        }
        return currentChapterName;
    }


    /**
     * When the range ends in a later chapter, the end ratio is set to 1 so the count covers the
     * rest of this chapter. The id is 1-based, and any failure gives a count of 0.
     */
    @Override
    public String onLoadInformationIdeaCountEvent(int chapID, float startPer, int endLeafIndex, float endRadio)
    {
        if (chapID != endLeafIndex)
        {

            endRadio = 1;
        }
        int count = 0;
        try {
            count = ideaManager.getIdeaCount(chapID + 1, startPer, endRadio);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return String.valueOf(count);
    }

    @Override
    public void onNightChanged()
    {
    }

    private IdeaManager ideaManager;
    private long startTime;
    private long endTime;
    private boolean isAutoFlipping;

    /**
     * Passes landscape orientation on as "disable_exit_anim", and stops reading timing while the
     * started activity is in front.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode)
    {

        intent.putExtra("disable_exit_anim", getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        super.startActivityForResult(intent, requestCode);
        bookTask.setTiming(false);
    }



    @Override
    public void startActivity(Intent intent)
    {
        intent.putExtra("disable_exit_anim", getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        super.startActivity(intent);
    }

    private boolean isFeeChecked = true;
    public static boolean sEnabled;

    /**
     * Every path here returns null, so no fee HTML page is produced. The checks only decide which
     * early return is taken.
     */
    @Override
    public JNIHtmlItem onLoadFeeHtml(final int currentChapId)
    {

        if (!isFeeChecked && book.getCurrentChapterIndex() != currentChapId)
        {
            return null;
        }
        if (this.isCloudBook() && !book.isFree() && ((TxtBook) book).needDownload(currentChapId))
        {
            if (FeeHelper.isInProgress(book.getBookItem().mBookID))
            {
                return null;
            }
            if (ConfigMgr.getInstance().getReadConfig().mBookEffectMode != 3)
            {
                return null;
            }
        } else
        {

            return null;
        }
        return null;
    }

    private boolean isFeeSupported()
    {

        return false;
    }

    /**
     * Shows the auto scroll tip at most three times per app version. The counter is seeded with
     * the version number and counts up to version + 3.
     */
    public void updateAutoScrollCount()
    {
        String appVersion = Device.APP_UPDATE_VERSION;
        // Throws NumberFormatException if the update version is not numeric.
        int count = Integer.parseInt(appVersion);

        int autoCount = SPHelperTemp.getInstance().getInt("AutoScrollNum", count);
        if (autoCount >= count && autoCount < count + 3)
        {
            ++autoCount;
            SPHelperTemp.getInstance().setInt("AutoScrollNum", autoCount);
            APP.showToast(R.string.tip_auto_scroll);

        }
    }

    public void restoreStatusBar()
    {

        // Only on API 18 (JELLY_BEAN_MR2) is the status bar brought back explicitly, and only when
        // the read config hides it.
        if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar)
            {
                activity.showSystemStatusBar();
            }
        }

    }

    public String bookType = "";
    /**
     * Prefers plugin_dict2. plugin_dict is created and initialised only when plugin_dict2 is not
     * installed, which leaves dictPlugin2 null in the other case.
     */
    private void initDictPlugins()
    {
        dictPlugin = (DictPlugin) PluginFactory.createPlugin("plugin_dict2");
        if (isDict2Installed())
        {
            dictPlugin.initDict();

        } else
        {

            dictPlugin2 = (DictPlugin2) PluginFactory.createPlugin("plugin_dict");
            if (isDictInstalled())
            {
                DictWrapper.initDict(PluginUtil.getPlugDir("plugin_dict"), true);
                core.setDictPath(PluginUtil.getPlugDir("plugin_dict") + "dict.utf8.xdb");
            }

        }

    }

    private boolean isDictInstalled()
    {
        // Counts as installed only when the plugin object exists, its plugin.meta file is present,
        // and isInstall agrees.
        return (dictPlugin2 != null && FILE.isExist(PluginUtil.getPlugDir("plugin_dict") + "plugin.meta") && dictPlugin2.isInstall(0.0, false));
    }

    private boolean isDict2Installed()
    {
        return (dictPlugin != null && FILE.isExist(PluginUtil.getPlugDir("plugin_dict2") + "plugin.meta") && dictPlugin.isInstall(0.0, false));
    }
}
