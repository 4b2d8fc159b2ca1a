package com.torbedor.iReader.read.ui;
import android.content.Intent;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.vellelor.iReader.shiguang.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.ExperienceOpenBookManager;
import com.torbedor.iReader.adThird.GdtActionTracker;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.item.ShelfItem;
import com.torbedor.iReader.core.ebk3.DownloadKeyCache;
import com.torbedor.iReader.core.ebk3.ShelfAutoAddFlag;
import com.torbedor.iReader.core.serializedEpub.ChapPackKeys;
import com.torbedor.iReader.idea.IdeaDialog;
import com.torbedor.iReader.module.idriver.business.IReadWidget;
import com.torbedor.iReader.online.OnlineReadSession;
import com.torbedor.iReader.plugin.DictPlugin;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookModel;
import com.torbedor.iReader.read.Book.SerializedEpubBook;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.Class.FailInfo;
import com.torbedor.iReader.read.Tts.TtsController;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ChapterFeePresenter;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.WindowCustomBackgroundTheme;
import com.torbedor.iReader.ui.window.WindowReadFont;
import com.torbedor.report.ReportManager;
import com.torbedor.report.report.ReportField;
import com.torbedor.ad.AdManager;
import danmu.DanMuData.DanMuItem;
import notesync.NoteSyncManager;
import readstatus.ReadStatusView;
import epub.task.ChapPackDownloader;
import epub.task.ChapterTokenProvider;
import readrecord.ReadRecordManager;
import readrecord.ReadTimeManager;
import service.ServiceBuilder;
import tracer.ChapFeeTracer;
import tracer.ReportSwitch;
import java.lang.reflect.Field;
import org.json.JSONObject;

/**
 * 图书浏览 fragment, 负责图书的展示
 */
public class BookBrowserFragment extends BaseFragment<ChapterFeePresenter> implements JNIEventCallback, JNITokenLoader,
        GlobalObserver.EpubFontSwitchObserver, ReadUiCallback {
    /**
     * Looks up the buttonBrightness field on WindowManager.LayoutParams by reflection and caches
     * it in a static, so the lookup runs at most once per process after it succeeds. Returns true
     * only when the field is available; a failed lookup leaves the cache null, so the next call
     * tries again.
     */
    static class ButtonBrightnessHelper {

        private static Field buttonBrightnessField;

        static boolean loadVipState() {
            boolean loaded = false;
            if (buttonBrightnessField == null) {
                try {
                    buttonBrightnessField = Class.forName("android.view.WindowManager$LayoutParams")
                            .getField("buttonBrightness");
                    loaded = true;
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }
            } else {
                loaded = true;
            }
            return loaded;
        }

        /**
         * Does nothing when loadVipState has not found the field, so calling it first is what
         * enables it. Reflection failures are only printed, and the brightness is left unchanged.
         */
        static void setButtonBrightness(WindowManager.LayoutParams lp, float brightness) {
            if (buttonBrightnessField != null) {
                try {
                    buttonBrightnessField.setFloat(lp, brightness);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    class BundleKeys {
        static final String beforeCloseKey = "before_close";
        static final String locationKey = "location";
        static final String callbackKey = "callback";
        static final String dataKey = "data";
    }

    /**
     * 按键事件交给排版引擎处理，有窗口显示时音量键不拦截
     */
    class ReadKeyListener implements View.OnKeyListener {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // 24 and 25 are KeyEvent.KEYCODE_VOLUME_UP and KEYCODE_VOLUME_DOWN. Returning false
            // while a window is showing hands volume keys back to the system instead of turning
            // pages.
            if (BookBrowserFragment.this.mControl.hasShowWindow()) {
                switch (keyCode) {
                    case 24:
                    case 25:
                        return false;
                    default:
                        break;
                }
            }
            // Every other key is translated into the engine's own code and action, and the
            // engine's answer decides whether the event is consumed.
            int code = Util.getJNIKeyEventCode(event);
            int action = Util.getJNIKeyEventAction(event);
            return BookBrowserFragment.this.layoutCore.onKey(code, action);
        }
    }

    public static boolean sEnabled;
    public static boolean sConfigChanged = false;

    private int readMode = 1;

    private ReadStatusView mBrowserLayout;

    public boolean isBookOpened;

    private boolean isCloudBook;

    private int lastTouchY;

    private AbsWindow topWindow;
    private AbsWindow bottomWindow;

    public String bookType = "";

    private int lastMenuId;

    /**
     * tts朗读控制器
     */
    private TtsController ttsController;

    private BookCityHelper mBookCityHelper;

    private boolean hasPendingSelection;

    /**
     * 自定义主题的窗口对象
     */
    private WindowCustomBackgroundTheme customThemeWindow;

    public LayoutCore layoutCore;
    public BookModel book;
    public String bookPath;

    private ReadMenuHelper readMenuHelper;

    private boolean isVerticalLayout;

    public BookView bookView;

    private HighLighter highLighter;

    private IdeaDialog ideaDialog;

    private boolean bookReady;

    private FailInfo failInfo = new FailInfo();

    private boolean isCopyAllowed = true;

    private boolean hasReportedError;

    private String adContent;
    private boolean drmPending;

    private boolean isChapterLoading;

    private IReadWidget readWidget;

    private boolean isBakDbChecked;

    private boolean isChapPackShown;

    private boolean hasPendingLoad;

    private BookHighLight bookHighLight;

    private Activity_BookBrowser_TXT activity;

    private String bookId;

    private boolean isAutoTurnPage;

    private boolean isAutoFlipping;

    private DictPlugin dictPlugin;

    private MotionEvent lastMotionEvent = null;

    private boolean isChapDownloading = false;

    private int mLastLaunchedId = -1;

    /**
     * Results from launched screens are routed by requestCode. A resultCode of 8449 is checked
     * after the switch whatever the request was, and system bars are restored at the end unless a
     * branch returns early.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 9:
                applyRenderConfig();
                initTouchListeners();
                sConfigChanged = true;
                bookView.requestRender();
                if (customThemeWindow != null) {
                    customThemeWindow.resetCurrentTheme();
                    WindowReadFont wr = (WindowReadFont) mControl.getWindow(900000001);
                    if (wr != null) {
                        wr.changeThemeSelected(customThemeWindow.getCustomSummary());
                    }
                }
                break;
            case 17:
            case 18:
                applyRenderConfig();
                hideNavigationBarIfIdle();
                initTouchListeners();
                sConfigChanged = true;
                bookView.requestRender();
                bookView.requestLayout();
                break;
            // resultCode 0 is Activity.RESULT_CANCELED and -1 is RESULT_OK. On cancel, auto scroll
            // and TTS stop, and the reader closes unless the book is ready. A cancelled chapter
            // download closes it too, except for a serialized epub that is already ready.
            case 4096:
                if (resultCode == 0) {
                    layoutCore.onStopAutoScroll();
                    // A load deferred by hasPendingLoad is replayed through message 627 only when
                    // copying is allowed, and the flag is cleared so it is not replayed twice.
                    if (hasPendingLoad && isCopyAllowed) {
                        getHandler().sendEmptyMessage(627);
                        hasPendingLoad = false;
                    }
                    ttsController.stop(BID.TTSStopBy.fee, true);
                    if (mControl.isShowing(900000004)) {
                        mControl.dissmiss(900000004);
                    }
                    if (isChapDownloading) {
                        isChapDownloading = false;
                        mLastLaunchedId = -1;
                        if (isSerializedEpub()) {
                            if (bookReady) {
                                // These early returns skip the shared reset of isCopyAllowed below
                                // and skip applySystemBarState.
                                return;
                            }
                        }
                        finish();
                        return;
                    }
                    if (!bookReady) {
                        finish();
                    }
                } else if (resultCode == -1) {
                    boolean downloadWholeBook = data != null ? data.getBooleanExtra("downloadWholeBook", false) : false;
                    if (downloadWholeBook) {
                        requestChapPackFee();
                    }
                    if (isChapDownloading && !isSerializedEpub()) {
                        PluginRely.mRefreshBookDetail = true;
                    }
                    // Runs on every successful result, with the chapter-download flag and last
                    // launched id still holding their values from before the reset below.
                    tryStartDrmOrder(isChapDownloading, mLastLaunchedId);
                    boolean hasPurchaseSuccess = data != null ? data.getBooleanExtra("from_login", false) : false;
                    if (hasPurchaseSuccess) {
                        buyChapter(0);
                    }
                    if (mBrowserLayout != null) {
                        ChapPackDownloader.getInstance().register(getBookId3(), getChapPackFeeCallback());
                    }
                }
                // Shared reset after either result, so a later result for 4096 does not inherit
                // this download's state.
                isChapDownloading = false;
                mLastLaunchedId = -1;
                isCopyAllowed = true;
                break;
            // On RESULT_OK during a chapter download, message 413 continues the flow and the
            // download state is kept. Any other result ends the download and closes the reader,
            // unless a serialized epub is already ready.
            case 8451:
                layoutCore.onStopAutoScroll();
                if (isChapDownloading) {
                    if (-1 == resultCode) {
                        getHandler().sendEmptyMessage(413);
                        return;
                    }
                    isChapDownloading = false;
                    mLastLaunchedId = -1;
                    if (isSerializedEpub()) {
                        if (bookReady) {
                            return;
                        }
                    }
                    finish();
                    return;
                }
                break;
            // The gift extra is JSON. Missing keys fall back to optInt's 0 and optString's empty
            // string. A parse failure is swallowed, so no danmu is shown.
            case 8457:
                if (-1 == resultCode && data != null && data.getStringExtra("gift") != null) {
                    try {
                        String g = data.getStringExtra("gift");
                        JSONObject json = new JSONObject(g);
                        DanMuItem danMu = new DanMuItem();
                        danMu.giftId = json.optInt("gift_id");
                        danMu.image = json.optString("image");
                        danMu.userName = json.optString("user_name");
                        danMu.userNick = json.optString("user_nick");
                        danMu.commentStyle = json.optInt("comment_style");
                        danMu.defaultComment = json.optString("default_comment");
                        danMu.giftName = json.optString("gift_name");
                        danMu.arc = json.optInt("arc");
                        handleDanMu(danMu);
                    } catch (Exception e) {
                    }
                }
                break;
            case 28672://想法详情，借助于想法dialog在重新刷新一次
                if (resultCode == -1) {
                    if (ideaDialog != null && ideaDialog.isShowing()) {
                        if (ideaDialog.needRefresh) {
                            ideaDialog.refresh();
                        }
                    }
                }
                break;
            case 36866:
                if (-1 == resultCode) {
                    changeUpdateNotify();
                }
                break;
            default:
                break;
        }
        // Independent of requestCode. The ad position id is "<bookId>_pos_<readPosition>", for
        // example "123_pos_456".
        if (resultCode == 8449) {
            ArrayMap<String, String> maps = DeviceInfor.getBaseParams(getActivity());
            maps.put("p1", Account.getInstance().getUserId());
            maps.put("user", Account.getInstance().getUserName());
            maps.put("type", String.valueOf(1));
            maps.put("adid", adContent);
            maps.put("posid", book.getBookItem().mBookID + "_pos_" + book.getReadPosition());
            AdManager.getInstance().requestAd(getActivity(), 4, maps);
        }

        applySystemBarState();
    }

    /**
     * 检验云端自动加书架策略是否第一次加入书架
     */
    private boolean isCloudBookPending() {
        BookItem currBookItem = book != null && book.getBookItem() != null ? DBAdapter.getInstance().queryBookIDWithoutPath
                (book.getBookItem().mBookID, book.getBookItem().mFile) : null;
        boolean ret = isCloudBook && book != null && book.isOnlineBook() && isBookOpened == false && currBookItem == null;
        if (ret) {
            BookItem item = book == null ? null : book.getBookItem();
            // Without a book item the fragment's hashCode stands in as the cache key, so the
            // lookup still runs.
            String uniPath = item == null ? String.valueOf(hashCode()) : item.mFile;
            boolean inFetchList = DownloadKeyCache.getInstance().contains(uniPath);
            ret = !ShelfAutoAddFlag.getInstance().isSet() && !inFetchList
                    && !ConfigMgr.getInstance().mBakDBBookOpening;
        }
        return ret;
    }

    /**
     * TTS is released before any early return. The remaining steps are skipped while the engine
     * has no open book and auto page turning is off, or while the cache confirmation is pending.
     */
    @Override
    public void finish() {
        try {
            if (ttsController != null) {
                ttsController.release();
            }
            if (layoutCore != null && !layoutCore.isBookOpened() && !isAutoTurnPage) {
                return;
            }
            if (confirmExitWithCache()) {
                return;
            }
            OnlineReadSession.getInstance().end();

            boolean cloudBook = isCloudBook && book != null && book.isOnlineBook();
            BookItem item = book == null ? null : book.getBookItem();
            String uniPath = item == null ? String.valueOf(hashCode()) : item.mFile;
            boolean fetchList = DownloadKeyCache.getInstance().contains(uniPath);
            // A cloud book that was never marked opened: a set auto-add flag is consumed once, and
            // a row already in the database is deleted so a plain exit leaves nothing behind.
            if (cloudBook && !isBookOpened) {
                if (ShelfAutoAddFlag.getInstance().isSet()) {
                    ShelfAutoAddFlag.getInstance().set(false);
                } else if (!fetchList) {
                    //默认加入书架逻辑
                    BookItem bkItem = null;
                    if (item != null) {
                        bkItem = DBAdapter.getInstance().queryBookIDWithoutPath(item.mBookID, item.mFile);
                    }
                    if (bkItem != null) {
                        //isDownLoad 说明图书已存在数据库，直接退出需要删除此书
                        DBAdapter.getInstance().deleteBook(bkItem.mID);
                    } else {
                        if (!ConfigMgr.getInstance().mBakDBBookOpening && !isBakDbChecked) {
                            // Returns without exiting; the dialog's listener calls exitReader once
                            // the user answers.
                            showAddToShelfDialog();
                            return;
                        }
                    }
                }
            }
            if (ChapterFeePresenter.readOrderCache != null) {
                ChapterFeePresenter.readOrderCache.clear();
            }
            exitReader();
        } catch (Exception e) {
            APP.clearBookStatus();
            getActivity().finish();
        }
    }

    private void showAddToShelfDialog() {
        String summary = APP.getString(R.string.wether_add_shelf);
        if (readWidget != null && readWidget.isHaveReadingPendant()) {
            summary = APP.getString(R.string.wether_add_shelf_hava_readingpendant);
        }
        // For event 1, the book is added and the reader exits only for a serialized epub that is
        // not ready yet. Otherwise the listener returns and the reader stays open. Events 12 and
        // 13 add to the shelf. Event 11 only records the click. Every path that passes the check
        // reaches exitReader.
        APP.showDialog(APP.getString(R.string.add_to_bookshelf), summary, new IDefaultFooterListener() {
            @Override
            public void onEvent(int what, Object msg) {
                if (what == 1) {
                    if (!isSerializedEpub() || bookReady) {
                        return;
                    }
                }

                switch (what) {
                    case 1:
                    case 12:
                    case 13: {
                        BookItem item = book != null ? book.getBookItem() : null;
                        BookModel.addToShelf(item);
                        if (item != null) {
                            ReadRecordManager.getInstance().onAddedToShelf(item.mBookID);
                            ReadTimeManager.getInstance().onAddedToShelf(item.mBookID);
                        }
                    }
                    break;
                    case 11:
                        ArrayMap<String, String> mapAdd = new ArrayMap();
                        mapAdd.put("page_type", "reading");
                        mapAdd.put("page_key", book.getBookItem().mBookID + "");
                        mapAdd.put("cli_res_type", "confirm");
                        mapAdd.put("block_type", "window");
                        mapAdd.put("block_name", "加入书架弹窗");
                        BEvent.clickEvent(mapAdd, true, null);
                        GdtActionTracker.logAddToWishlist();
                        break;
                    default:
                        break;
                }
                exitReader();
            }
        }, null);
        // Delayed 200 ms so the helper is notified after the dialog has had time to appear.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mBookCityHelper != null) {
                    mBookCityHelper.onAddShelfDialogShown();
                }
            }
        }, 200);
    }

    /**
     * Tear-down is wrapped so that a failure part way only logs. The shutdown, key clearing and
     * activity finish after the try always run.
     */
    private void exitReader() {
        APP.clearBookStatus();
        try {
            ArrayMap<String, String> map = new ArrayMap<String, String>();
            String bookID = String.valueOf(book.getBookItem().mBookID);
            // For resource type 1, the resource id is reported as bid and the book id as cid.
            // Otherwise cid is the chapter index of the current position.
            if (book.getBookItem().mResourceType == 1) {
                map.put("bid", String.valueOf(book.getBookItem().mResourceId));
                map.put("cid", bookID);
            } else {
                map.put("bid", bookID);
                int cid = core.getPositionChapIndex(layoutCore.getPosition());
                map.put("cid", String.valueOf(cid));
            }
            BEvent.event("bk01", map);

            //Exp流程
            if (ExperienceOpenBookManager.getInstance().isExperiencing()) {
                ExperienceOpenBookManager.getInstance().closeBook(Account.getInstance().getUserName(), book.getBookItem(), isChapPackShown);
            }

            isBookOpened = false;
            isCloudBook = false;

            URL.URL_NAVI_BOOKBROWSER_2_ONLINE = "";

            if (book != null) {
                book.setReadProgress(0, 0);
                layoutCore.cancelOpen();
                if (book instanceof SerializedEpubBook) {
                    SerializedEpubBook seBook = (SerializedEpubBook) book;
                    seBook.clearCache();
                    seBook.closeChapters();
                }
            }

            if (highLighter != null) {
                highLighter.recycle();
            }

            if (layoutCore != null) {
                layoutCore.close();
            }

            // Result 4 is set only when neither flag is on. Failed opens set isChapterLoading in
            // failOpenWithDetail, so the fail code and message they stored are not overwritten
            // here.
            if (!isAutoFlipping && !isChapterLoading) {
                Intent intent = new Intent();
                intent.putExtra("isOverStatus", isBookInvalid());
                setResult(4, intent);

                getActivity().setResult(4, intent);
                isAutoFlipping = false;
            }

            BookItem bookItem = book.getBookItem();
            NoteSyncManager noteSyncManager = NoteSyncManager.getInstance();
            String deviceName = DeviceInfor.mBrand + DeviceInfor.mModelNumber;
            noteSyncManager.syncNotes(bookItem.mID, deviceName);
            DownloadKeyCache.getInstance().remove(bookItem.mFile);

            if (readMenuHelper != null) {
                readMenuHelper.release();
            }

            if (APP.mBookShelfHandler != null) {
                ShelfItem shelfItem = new ShelfItem();
                shelfItem.resourceType = bookItem.mResourceType;
                shelfItem.filePath = bookItem.mFile;
                shelfItem.coverPath = bookItem.mCoverPath;
                shelfItem.type = bookItem.mType;
                shelfItem.name = bookItem.mName;
                shelfItem.bookId = bookItem.mBookID;
                boolean inFolder = DBAdapter.isFolderTypeBookShelf(bookItem.mClass);
                shelfItem.inFolder = inFolder;
                Message msg = Message.obtain();
                msg.what = 1111115;
                msg.obj = shelfItem;
                APP.mBookShelfHandler.sendMessage(msg);
            }
            if (readWidget != null) {
                readWidget.finish();
            }
        } catch (Exception e) {
            LOG.I("LOG", "===iReader Browser exitReader sava book===");
        }
        ServiceBuilder.shutdown();
        ChapPackKeys.clear(getBookIntId());
        ChapterTokenProvider.reset();
        getActivity().finish();
        Util.overridePendingTransition(getActivity(), 0, R.anim.anim_book_read_out);
    }

    private void finishWithFailCode(int code) {
        failOpenWithMessage(code, null);
    }

    private void failOpenWithMessage(int code, String msg) {
        failOpenWithDetail(code, msg, "");
    }

    /**
     * The result status is 0 while auto flipping, otherwise 4, and the intent carries the fail
     * code and message. The code is stored in failInfo because reportOpenFailure reads it from
     * there rather than from the arguments.
     */
    private void failOpenWithDetail(int code, String msg, String detailMsg) {
        int statusCode = isAutoFlipping ? 0 : 4;
        Intent intent = new Intent();
        intent.putExtra("OpenFailCode", code);
        intent.putExtra("OpenFailMessage", msg);
        setResult(statusCode, intent);
        failInfo.code = code;
        failInfo.message = msg;
        isChapterLoading = true;
        reportOpenFailure(detailMsg);
    }

    /**
     * Nothing happens unless failInfo holds a non-zero code. Each code maps to a toast text, and
     * every non-zero code also logs an open_error event.
     */
    private void reportOpenFailure(String detailMsg) {

        if (failInfo != null && failInfo.code != 0) {
            int code = failInfo.code;
            String msg = failInfo.message;
            ArrayMap<String, String> hashMap;
            switch (code) {
                case 1:
                case 9:
                    msg = getString(R.string.tip_openbook_fail);
                    // Codes 1 and 9 send a detailed report once per fragment, and only when the
                    // switch allows reporting for this path.
                    if (hasReportedError || !ReportSwitch.shouldReport(bookPath)) {
                        break;
                    }
                    hashMap = new ArrayMap<String, String>();
                    hashMap.put("book_id", getBookId3());
                    hashMap.put("bookPath", bookPath);
                    ZLError err;
                    if (isSerializedEpub()) {
                        err = layoutCore.getLastError();
                        hashMap.put("serialized_epub_mark", String.valueOf(1));
                        // The chapter index is reported as 1-based, so index 0 is sent as "1".
                        hashMap.put("chapter_id", String.valueOf(core.getPositionChapIndex(layoutCore
                                .getPosition()) + 1));
                    } else {
                        err = layoutCore.getOpenError();
                    }
                    if (err != null && err.code > 0) {
                        // Engine error 408 marks the book item for re-download instead of being
                        // reported.
                        if (err.code == 408) {
                            APP.setReDownloadBookItem(book.getBookItem());
                        } else {
                            // 上报错误码
                            hashMap.put("scene_reason_code", String.valueOf(err.code));
                            String errStr = err.toString();
                            if (isSerializedEpub()) {
                                // For serialized epubs both the last error and the open error are
                                // included, because either one can describe the failure.
                                errStr = "getLastError=" + errStr + " ; getOpenError=" + (layoutCore.getOpenError() == null ? "" : layoutCore.getOpenError().toString());
                            }
                            hashMap.put("error_msg", (detailMsg == null ? "" : detailMsg) + errStr);
                            // scene_reason is "6" for code 1 and "7" for code 9. isOpenBook is "1"
                            // while the book is still opening.
                            hashMap.put("scene_reason", code == 1 ? "6" : "7");
                            hashMap.put("isOpenBook", bookReady ? "0" : "1");

                            // Failures after the book is ready go to the chapter fee tracer;
                            // failures during opening go to the open-book report.
                            if (bookReady) {
                                ChapFeeTracer.getInstance().report(hashMap);
                            } else {
                                ReportManager.report(ReportField.OPEN_BOOK, hashMap);
                            }
                        }
                    }
                    break;
                case 2:
                case 3:
                    msg = getString(R.string.tip_openbook_fail);
                    break;
                case 4:
                    msg = getString(R.string.tip_openbook_fail_nosupport);
                    break;
                case 6:
                    msg = getString(R.string.tip_openbook_fail_drm_net_invalid);
                    break;
                case 7:
                    msg = getString(R.string.tip_openbook_fail_drm_no_timestamp);
                    break;
                case 8:
                    msg = getString(R.string.tip_openbook_fail_drm_invalid);
                    break;
                case 10:
                    msg = getString(R.string.tip_net_error);
                    break;
                // The caller's message is kept when present; the default text is used only when it
                // is empty.
                case 20704:
                    if (TextUtils.isEmpty(msg)) {
                        msg = getString(R.string.tip_openbook_fail_drm_expired);
                    }
                    break;
                // Code 20706 keeps the caller's message unchanged, which may mean no toast is
                // shown.
                case 20706:
                    break;
                case 20707:
                    msg = getString(R.string.tip_openbook_fail_drm_usr_invalid);
                    break;
                default:
                    // A serialized epub that is already open failed on a chapter, so the chapter
                    // text is shown instead of the open-book one.
                    if (isSerializedEpub()) {
                        if (bookReady) {
                            msg = getString(R.string.chapter_accept_fail);
                            break;
                        }
                    }
                    msg = getString(R.string.tip_openbook_fail);
                    break;
            }
            //告诉统计native layer错误
            hashMap = new ArrayMap<String, String>();
            hashMap.put("reason", String.valueOf(code));
            hashMap.put("bookid", bookId);
            hashMap.put("bookname", bookPath);
            BEvent.event("open_error", hashMap);
            // An empty message shows no toast, but the event above is still logged.
            if (!TextUtils.isEmpty(msg)) {
                APP.showToast(msg);
            }
        }

    }

}
