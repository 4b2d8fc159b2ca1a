package com.torbedor.iReader.read.ui;
import android.graphics.Rect;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.WindowManager;
import com.vellelor.iReader.shiguang.R;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNIMessageStrs;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.View.box.NightShadowBookBrowserFrameLayout;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppConstants;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.core.ebk3.EbkDownloader;
import com.torbedor.iReader.core.serializedEpub.bean.ReadOrder;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.module.idriver.ad.IAdView;
import com.torbedor.iReader.module.idriver.business.IReadWidget;
import com.torbedor.iReader.read.Book.BookModel;
import com.torbedor.iReader.read.Book.SerializedEpubBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Tts.TtsController;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.threadpool.TaskExecutor;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ChapterFeePresenter;
import com.torbedor.iReader.ui.window.ReadMenu_Bar;
import com.torbedor.iReader.ui.window.WindowBase;
import com.torbedor.ad.AdManager;
import com.torbedor.iReader.Entrance.EntranceHelper;
import com.torbedor.report.ReportManager;
import com.torbedor.report.report.ReportField;
import epub.task.ChapPackDownloader;
import observer.ChapPackDownloadCallback;
import observer.ObservableTask;
import tracker.ChapFeeTracer;
import tracker.ReportSwitch;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

public class BookBrowserFragment extends BaseFragment<ChapterFeePresenter>
        implements JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, ReadUiCallback {

    private static class ChapterChangeListener implements IdeaManager.IdeaChangeListener {

        private WeakReference<BookBrowserFragment> fragmentRef;

        public ChapterChangeListener(BookBrowserFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onChapterIdsChanged(boolean isPercent, ArrayList<Integer> chapterIds) {
            // The listener holds the fragment weakly so the idea manager does not keep a closed
            // reader alive; a cleared reference means the change is ignored.
            if (fragmentRef == null ||
                    fragmentRef.get() == null) return;

            // Only a change touching the chapter on screen forces a relayout; changes to other
            // chapters are picked up when those chapters are opened.
            if (fragmentRef.get().layoutCore != null && chapterIds.contains(fragmentRef.get().currentChapterId)) {
                fragmentRef.get().layoutCore.applyConfigChange();
                fragmentRef.get().scheduleRefresh();
            }
        }
    }

    class DownloadCancelListener implements APP.OnDialogCancelListener {

        @Override
        public void onCancel(Object obj) {
            String path = (String) obj;
            EbkDownloader.getInstance().cancelTask(path);
            // Cancelling a chapter download must also stop auto-scroll and tell the engine the
            // chapter failed, otherwise the engine keeps waiting for the chapter.
            layoutCore.onStopAutoScroll();
            layoutCore.notifyDownLoadChapFinish(false);
        }
    }

    class CancelExitListener implements APP.OnDialogCancelListener {

        @Override
        public void onCancel(Object obj) {
            // Leaving from this dialog reports fail code 2 before closing the host activity.
            finishWithFailCode(2);
            getActivity().finish();
        }

    }

    public static final String DICT_DIR = "dict";
    public static boolean flagC = false;
    public static boolean sEnabled;
    /**
     * JNI核心布局引擎
     */
    public LayoutCore layoutCore;

    /**
     * 全局配置改变的对象
     */
    public ConfigChanger configChanger;
    /**
     * 书籍文件路径
     */
    public String bookPath;
    public BookModel book;
    public MotionEvent touchEvent = null;
    public boolean isBookOpened;
    public String bookType = "";
    private String adContent;
    private BookLinkHandler feeJumper;
    private NightShadowBookBrowserFrameLayout frameLayout;
    private ReadMenu_Bar readMenuBar;
    private IReadWidget readWidget;
    private TtsController ttsController;
    private LayoutInflater layoutInflater;
    private boolean mIsCloudBook;
    private AudioWindow audioWindow;
    private VideoWindow videoWindow;
    private Rect mHighLightRect;
    private int pendingChapId;
    private String bookId;
    private boolean isChapFeeRetry = false;
    private boolean mNeedRefresh;
    private String ideaContent;
    private String ideaDigest;
    private WindowBase currentWindow;
    private IAdView adView;
    private IAdView chapterEndAdView;
    private float brightnessLevel;
    private Activity_BookBrowser_TXT activity;

    private boolean bookReady;
    private boolean hasReportedError;

    private String loadChapterSource;

    private boolean isChapPackPending;

    /**
     * Dispatches a link tapped in the engine's page. Nothing happens until the link handler, the
     * book and its item all exist.
     */
    private final void handleJniMessage(JNIMessageStrs jni) {
        if (feeJumper == null || book == null || book.getBookItem() == null) return;

        if (!TextUtils.isEmpty(jni.str1)) {
            int chapID = book.getCurrChapIndex();
            // With effect mode 3 the current chapter index can lag behind the chapter being
            // loaded, so the id saved by the last download request is used instead.
            if (ConfigMgr.getInstance().getReadConfig().mBookEffectMode == 3) {
                chapID = pendingChapId;
            }
            if ("fee_reload".equals(jni.str1)) {
                // 重新加载并刷新
                mPresenter.reloadFee(String.valueOf(book.getBookItem().mBookID), chapID);
                return;
            } else if ("chapter_order".equals(jni.str1)) {
                openChapter(book.getBookItem().mBookID, chapID);

                Map<String, String> param = new ArrayMap<>();
                param.put("page_type", "reading");
                param.put("page_name", String.valueOf(book.getBookItem().mName));
                param.put("page_key", String.valueOf(book.getBookItem().mBookID));
                param.put("cli_res_type", "buy_chapter");
                param.put("cli_res_name", "购买本章");
                param.put("block_type", "inset_page");
                param.put("block_name", "章节插页");
                BEvent.clickEvent(param, true, null);
                return;
            } else if ("batch_order".equals(jni.str1)) {
                // Opens the batch purchase with argument 0, then clears the pending chapter-pack
                // flag so a later pack request is not treated as outstanding.
                buyChapter(0);
                isChapPackPending = false;

                Map<String, String> param = new ArrayMap<>();
                param.put("page_type", "reading");
                param.put("page_name", String.valueOf(book.getBookItem().mName));
                param.put("page_key", String.valueOf(book.getBookItem().mBookID));
                param.put("cli_res_type", "buy_batch");
                param.put("cli_res_name", "批量购买");
                param.put("block_type", "inset_page");
                param.put("block_name", "章节插页");
                BEvent.clickEvent(param, true, null);
                return;
            } else if ("ad_button_href".equals(jni.str1)) {
                // An empty or missing order cache means no ad info is known, so the tap is
                // dropped.
                if (ChapterFeePresenter.readOrderCache == null || ChapterFeePresenter.readOrderCache.size() <= 0) return;
                // The order cache is keyed by book id text followed by the 1-based chapter number,
                // e.g. book 1234 at chapter index 4 gives the key "12345".
                ReadOrder readOrder = ChapterFeePresenter.readOrderCache.get(String.valueOf(book.getBookItem().mBookID) + (chapID + 1));
                if (readOrder != null && readOrder.mAdInfo != null && !TextUtils.isEmpty(readOrder.mAdInfo.mUrl))
                    EntranceHelper.openUrl(readOrder.mAdInfo.mUrl, "");
                return;
            }
        }

        // The link-scheme branches below run when str1 is set but matched none of the keyword
        // commands above; an empty str1 also reaches here and falls through to handleLink.
        if (jni.str1.startsWith("iReaderChapAdv://")) {
            ArrayMap<String, String> params = DeviceInfor.getBaseParams(getActivity());

            params.put("p1", Account.getInstance().getUserId());
            params.put("user", Account.getInstance().getUserName());

            // Type 2 reports a chapter ad click; the video ad branch below reports type 1 with the
            // same parameters.
            params.put("type", String.valueOf(2));
            params.put("adid", adContent);
            params.put("posid", book.getBookItem().mBookID + "_pos_" + book.getCurrChapIndex());

            AdManager.getInstance().report(getActivity(), 1, params);

            feeJumper.onChapterAdClick(getActivity(), jni.str1);
        } else if (jni.str1.startsWith("iReaderGiftSend://1") || jni.str1.startsWith("iReaderGiftSend://2"))
        {
            feeJumper.onGiftSend(getActivity(), jni.str1, book.getBookItem().mBookID, book.getBookItem().mName, book.getCurrChapIndex());
        } else if (jni.str1.startsWith("iReaderDianZhan://")) {
            if (book instanceof SerializedEpubBook) {
                // The like count is stored against the 1-based chapter number, so the patch item
                // is reloaded and a refresh scheduled to show the new count.
                int chapterIndex = book.getCurrChapIndex() + 1;
                ((SerializedEpubBook) book).addChapterLike(chapterIndex);
                layoutCore.reloadChapterPatchItem(false);
                scheduleRefresh();
            }
        } else if (jni.str1.startsWith("iReaderComment://")) {
            openBbs();
        } else if (jni.str1.startsWith("iReaderAdInsert://")) { // 插页广告
            mPresenter.onAdClick(adView, jni.str1);
        } else if (jni.str1.startsWith("iReaderAdChapterEnd://")) { // 章后广告
            mPresenter.onAdClick(chapterEndAdView, jni.str1);
        } else {
            feeJumper.handleLink(getActivity(), book, jni.str1);

            // The video link is handled first and the ad report is sent after it, so the report
            // does not delay the link.
            if (jni.str1.startsWith("iReaderAdVideo://")) {
                ArrayMap<String, String> params = DeviceInfor.getBaseParams(getActivity());

                params.put("p1", Account.getInstance().getUserId());
                params.put("user", Account.getInstance().getUserName());

                params.put("type", String.valueOf(1));
                params.put("adid", adContent);
                params.put("posid", book.getBookItem().mBookID + "_pos_" + book.getCurrChapIndex());

                AdManager.getInstance().report(getActivity(), 1, params);
            }
        }
    }

    private final void showAudioWindow(JNIMessageStrs jni, Rect itemRect) {
        audioWindow = new AudioWindow(getActivity(), frameLayout, book);
        audioWindow.setListener(new AudioWindow.AudioWindowListener() {
            @Override
            public void onShow() {
            }

            @Override
            public void onDismiss() {
                audioWindow = null;
            }

        });
        audioWindow.show(jni.str1);
    }

    /**
     * Any pending window is closed first so the video window is the only overlay, and the reading
     * pendant is hidden while it shows and restored in onClose.
     */
    private final void showVideoWindow(JNIMessageStrs jni, Rect itemRect) {
        dismissPendingWindow();
        videoWindow = new VideoWindow(getActivity(), book, frameLayout, itemRect);
        videoWindow.setListener(new VideoWindowListener() {
            @Override
            public void onShow() {
            }

            @Override
            public void onHide() {
            }

            @Override
            public void onClose() {
                videoWindow = null;

                if (readWidget != null) {
                    readWidget.showReadingPendantView();
                }
            }

        });
        if (readWidget != null) {
            readWidget.hideReadingPendantView();
        }
        videoWindow.show(jni.str1);
    }

    private final void handleMessageAction(JNIMessageStrs jni, Rect itemRect) {
        if (jni != null) {
            String str1 = jni.str1;
            showTaggingPopupWithListener(str1, itemRect, null);
        }
    }

    private final void handleMessageClick(JNIMessageStrs jni, Rect itemRect) {
        String str1 = jni.str1;
        showTaggingPopup(str1, itemRect);
    }

    private final void handleImageClick(JNIMessageStrs jni, Rect itemRect) {
    }

    /**
     * Reuses one Rect so repeated touches do not allocate; it is created on first use.
     */
    private final void setTouchRect(int left, int top, int right, int bottom) {
        if (mHighLightRect == null) {
            mHighLightRect = new Rect();
        }
        mHighLightRect.left = left;
        mHighLightRect.top = top;
        mHighLightRect.right = right;
        mHighLightRect.bottom = bottom;
    }

    /**
     * 强制保持亮屏
     */
    private final void forceScreenOn() {
        // The flag is set before setScreenOn, and the pending screen-off callback is removed so
        // the timer cannot turn the screen off during forced-on reading.
        activity.mForceScreenOn = true;
        if (getHandler() != null) {
            getHandler().removeCallbacks(activity.mOffScreenRunnable);
        }
        activity.setScreenOn();
    }

    /**
     * Ends auto reading: the scrolling flag is cleared, the screen timeout is restored, the
     * auto-read menu window is closed and the exit is logged.
     */
    private final void stopAutoRead() {
        layoutCore.mIsAutoScrolling = false;

        // 停止自动滚屏后恢复自动灭屏功能
        activity.mForceScreenOn = false;
        activity.restScreenOn();

        APP.showToast(R.string.auto_read_quit);

        mControl.dissmiss(900000001);

        activity.offScreenOn();
        try {
            ArrayMap<String, String> hashMap = new ArrayMap<>();
            hashMap.put("tg", String.valueOf(0));
            // Speed is logged as 101 minus the stored value, so a stored 1 is logged as 100 and
            // 100 as 1.
            hashMap.put("val", String.valueOf(101 - ConfigMgr.getInstance().getReadConfig().mAutoScrollSpeed));
            BEvent.event("bkmu08", hashMap);

        } catch (Exception e) {

        }

        // The navigation bar is closed 300 ms later so the step runs after the menu closes and the
        // screen-on state is restored.
        getHandler().postDelayed(new Runnable() {

            @Override
            public void run() {
                SystemBarUtil.closeNavigationBar(getActivity());
            }

        }, 300);
    }

    private final void stopAutoScroll() {
        layoutCore.onStopAutoScroll();
    }

    private final void dispatchTtsTouch(JNIMessageStrs jni, int x, int y) {
        ttsController.handleTouch(jni, x, y);
    }

    class BundleKeys {
        static final String callbackKey = "callback";
        static final String dataKey = "data";
        static final String beforeCloseKey = "before_close";
        static final String locationKey = "location";
    }

    static class ButtonBrightnessHelper {

        private static Field buttonBrightnessField;

        /**
         * Looks up LayoutParams.buttonBrightness by reflection once and caches the Field. Returns
         * false if the class or field is not there, and a later call tries again.
         */
        static boolean hasButtonBrightness() {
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
         * Does nothing until hasButtonBrightness has found the field; failures to set it are only
         * printed.
         */
        static void setButtonBrightness(WindowManager.LayoutParams wlp, float brightness) {
            if (buttonBrightnessField != null) {
                try {
                    buttonBrightnessField.setFloat(wlp, brightness);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private final void setBookIdAndPreload(final int bookId) {
        // A book id of 0 keeps the existing id; the preload still runs off the main thread.
        if (0 != bookId) {
            book.getBookItem().mBookID = bookId;
        }

        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The preload is skipped if the book was cleared or the fragment is closing before
                // the task starts.
                if (book != null && !isFinishing()) {
                    book.preload(false);
                }
            }
        });
    }

    /**
     * Local chapters are appended to the engine when the file exists; otherwise the chapter is
     * downloaded and the engine waits for notifyDownLoadChapFinish.
     */
    private final void openChapter(int bookId, int chapterID) {
        if (isCloudBook()) {
            openSerializedEpubChapter(bookId, chapterID);
        } else {
            String chapPath = PATH.getChapPathName(bookId, chapterID);

            if (FILE.isExist(chapPath)) {
                ZLError error = new ZLError();
                boolean appRet = layoutCore.appendChap(chapPath, book.getBookItem().mType, error);
                layoutCore.notifyDownLoadChapFinish(appRet);
                // Error code 205 is not reported. If an .error file sits next to the chapter, that
                // path is reported instead.
                if (ReportSwitch.shouldReport(bookPath) && !appRet && error.code != 205) {
                    ArrayMap<String, String> params = new ArrayMap<>();
                    params.put("book_id", getBookIdString());
                    params.put("bookPath", bookPath);
                    String test_path = chapPath;
                    if (FILE.isExist(test_path + ".error")) {
                        test_path += ".error";
                    }
                    params.put("chapPath", test_path);
                    params.put("scene_reason_code", String.valueOf(error.code));
                    params.put("error_msg", "on onJNIEventDownChapByTurn::" + error.toString());
                    params.put("scene_reason", String.valueOf(4));
                    ReportManager.report(ReportField.OPEN_BOOK, params);
                }
            } else {
                // The requested id is kept for mode 3 fee handling, and any running task for the
                // same path is cancelled before starting again.
                pendingChapId = chapterID;

                EbkDownloader.getInstance().cancelTask(chapPath);
                EbkDownloader.getInstance().download(bookId, chapterID, 0);
                showProgressDialog(APP.getString(R.string.tip_book_chap_loading), new DownloadCancelListener(),
                        chapPath);
            }

        }
    }

    private final void openChapterByScroll(int bookId, int chapterID) {
        LOG.E("LOG", "CHapID:" + chapterID);
        if (isCloudBook()) {
            openSerializedEpubChapter(bookId, chapterID);
        } else {
            String chapPath = PATH.getChapPathName(bookId, chapterID);

            if (FILE.isExist(chapPath)) {
                ZLError error = new ZLError();
                boolean appRet = layoutCore.appendChap(chapPath, book.getBookItem().mType, error);
                layoutCore.notifyDownLoadChapFinish(appRet);
                if (ReportSwitch.shouldReport(bookPath) && !appRet && error.code != 205) {
                    ArrayMap<String, String> params = new ArrayMap<>();
                    params.put("book_id", getBookIdString());
                    params.put("bookPath", bookPath);
                    String test_path = chapPath;
                    if (FILE.isExist(test_path + ".error")) {
                        test_path += ".error";
                    }
                    params.put("chapPath", test_path);
                    params.put("scene_reason_code", String.valueOf(error.code));
                    params.put("error_msg", "on onJNIEventDownChapByScroll::" + error.toString());
                    params.put("scene_reason", String.valueOf(4));
                    ReportManager.report(ReportField.OPEN_BOOK, params);
                }
            } else {
                // Net type -1 means no connection: the scroll is stopped and the engine is told
                // the chapter failed instead of starting a download.
                if (Device.getNetType() == -1) {
                    APP.showToast(R.string.chapter_accept_fail);
                    layoutCore.onStopAutoScroll();
                    layoutCore.notifyDownLoadChapFinish(false);
                } else {
                    pendingChapId = chapterID;

                    // The book status is set to 1 before download, and the key returned by
                    // download is passed to the dialog so cancel can stop that task.
                    EbkDownloader.getInstance().setBookStatus(bookId, 1);

                    EbkDownloader.getInstance().cancelTask(chapPath);
                    String key = EbkDownloader.getInstance().download(bookId, chapterID, 0);

                    showProgressDialog(APP.getString(R.string.tip_book_chap_loading), new DownloadCancelListener(),
                            key);
                }
            }

        }
    }

    private final void openChapterByTts(int bookId, int chapterID) {
        LOG.E("LOG", "CHapID:" + chapterID);
        if (isCloudBook()) {
            openSerializedEpubChapter(bookId, chapterID);
        } else {
            String chapPath = PATH.getChapPathName(bookId, chapterID);

            if (FILE.isExist(chapPath)) {
                ZLError error = new ZLError();
                boolean appRet = layoutCore.appendChap(chapPath, book.getBookItem().mType, error);
                layoutCore.notifyDownLoadChapFinish(appRet);
                if (ReportSwitch.shouldReport(bookPath) && !appRet && error.code != 205) {
                    ArrayMap<String, String> params = new ArrayMap<>();
                    params.put("book_id", getBookIdString());
                    params.put("bookPath", bookPath);
                    String test_path = chapPath;
                    if (FILE.isExist(test_path + ".error")) {
                        test_path += ".error";
                    }
                    params.put("chapPath", test_path);
                    params.put("scene_reason_code", String.valueOf(error.code));
                    params.put("error_msg", "on onJNIEventDownChapByTTS::" + error.toString());
                    params.put("scene_reason", String.valueOf(4));
                    ReportManager.report(ReportField.OPEN_BOOK, params);
                }
            } else {
                if (Device.getNetType() == -1) {
                    APP.showToast(R.string.chapter_accept_fail);
                    // With no connection the TTS controller is told the load failed so speech does
                    // not wait for the chapter.
                    ttsController.onChapterLoadFailed();
                } else {
                    pendingChapId = chapterID;

                    EbkDownloader.getInstance().setBookStatus(bookId, 1);

                    EbkDownloader.getInstance().cancelTask(chapPath);
                    String key = EbkDownloader.getInstance().download(bookId, chapterID, 0);

                    showProgressDialog(APP.getString(R.string.tip_book_chap_loading), new DownloadCancelListener(),
                            key);
                }
            }

        }
    }

    /**
     * Holds the 1-based serialized-epub chapter being downloaded, or -1 when none is in flight.
     */
    private int downloadChapId = -1;

    private void openSerializedEpubChapter(final int bookId, final int chapterId) {

        // Serialized-epub chapter files are numbered from 1 while the engine's chapterId is
        // 0-based, so chapter 0 maps to file 1; every call below passes chapterId + 1 for the same
        // reason.
        String chapPath = PATH.getSerializedEpubChapPathName(bookId, chapterId + 1);
        if (FILE.isExist(chapPath)) {
            // If the book never finished opening, the whole book is reopened instead of adding one
            // chapter to a core that is not ready.
            if (!bookReady) {
                reopenBook();
            } else {
                loadChapterSource = "onSerializedEpubJNITurnChap.isExist";
                notifyDownloadFinished(bookId, chapterId + 1, false);
                reloadChapterHtml(chapterId + 1);
            }
        } else {
            ChapFeeTracer.getInstance().start();
            ChapFeeTracer.getInstance().trace("chapFee,onSerializedEpubJNITurnChap,bookId=" + bookId + ",chapter=" + (chapterId + 1));

            downloadChapId = chapterId + 1;

            ChapPackDownloader
                    .getInstance()
                    .download(bookId,
                            chapterId + 1,
                            new ChapPackDownloadCallback() {

                                @Override
                                public void onResult(ObservableTask observable,
                                              boolean taskFinish, Object data) {

                                    // Runs for both outcomes, so the in-flight marker and progress
                                    // dialog are always cleared.
                                    downloadChapId = -1;
                                    APP.hideProgressDialog();

                                    boolean success = taskFinish;
                                    if (taskFinish) {
                                        String chapPath = PATH.getSerializedEpubChapPathName(bookId, chapterId + 1);
                                        // A finished task is counted as a success only if the
                                        // chapter file is now on disk.
                                        success = FILE.isExist(chapPath);
                                        if (success) {
                                            if (!bookReady) {
                                                reopenBook();
                                            } else {
                                                loadChapterSource = "onSerializedEpubJNITurnChap.chapFee";
                                                notifyDownloadFinished(bookId, chapterId + 1, false);
                                                reloadChapterHtml(chapterId + 1);
                                            }
                                        }

                                    }

                                    if (!success) {

                                        // A failure before the book is ready ends the reader. The
                                        // error is reported once, and hasReportedError stops the
                                        // report after a user cancel.
                                        if (!bookReady) {
                                            if (!hasReportedError) {
                                                String detailMsg = "on onSerializedEpubJNITurnChap -- taskFinish=" + taskFinish;
                                                if (!taskFinish) {
                                                    detailMsg += ", data=" + (null == data ? "null" : data.toString());
                                                }
                                                failOpenWithDetail(9, null, detailMsg + "::");
                                            }
                                            finish();
                                        } else {

                                            APP.showToast(getResources()
                                                    .getString(
                                                            R.string.chapter_accept_fail));

                                            layoutCore.onStopAutoScroll();
                                            layoutCore.notifyDownLoadChapFinish(false);
                                        }


                                        // The chapter list in an open menu is refreshed so it does
                                        // not show the failed chapter as loaded.
                                        if (readMenuBar != null && readMenuBar.isShown()) {
                                            readMenuBar.refreshChapUI();
                                        }

                                    }
                                }
                            }, false);

            showProgressDialog(
                    AppConstants.CHAP_LOADING_MESSAGE,
                    new ChapPackDownloader.ChapterFeeCancelListener() {

                        @Override
                        public void onCancel(Object obj) {
                            // A user cancel is marked as already reported so the download callback
                            // does not send an open failure for it.
                            hasReportedError = true;
                            super.onCancel(obj);
                            layoutCore.onStopAutoScroll();
                            layoutCore.notifyDownLoadChapFinish(false);
                            downloadChapId = -1;
                        }
                    }, null);
        }
    }

    public final void setReadChapter(int chapterId) {
        book.setReadChapter(chapterId);
    }

    /**
     * Both open paths go through the DRM-token opener and differ only in whether the page turn is
     * animated.
     */
    private final void openChapterNoAnim(int bookId, int chapterIndex) {
        openBookWithDrmToken(bookId, chapterIndex, false);
    }

    private final void openChapterWithAnim(int bookId, int chapterIndex) {
        openBookWithDrmToken(bookId, chapterIndex, true);
    }
}
