package com.torbedor.iReader.read.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AlertDialog;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.iReader.shiguang.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Platform.Share.MessageReqNote;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.Platform.Share.ShareEnum;
import com.torbedor.iReader.Platform.Share.ShareStatus;
import com.torbedor.iReader.Platform.Share.ShareUtil;
import com.torbedor.iReader.Platform.Share.UIShareCard;
import com.torbedor.iReader.View.box.NightShadowBookBrowserFrameLayout;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.idea.IdeaDialog;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.idea.bean.IdeaItem;
import com.torbedor.iReader.guide.GuideHelper;
import com.torbedor.iReader.guide.GuideManager;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookModel;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ChapterFeePresenter;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientHandle;
import com.torbedor.net.HttpEventListener;
import notesync.HighLightKeyUtil;
import notesync.NoteSyncManager;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import org.json.JSONObject;

public class BookBrowserFragment extends BaseFragment<ChapterFeePresenter>
        implements JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, ReadUiCallback {

    public static boolean sEnabled;
    public static boolean sStaticState = false;
    private String bookId;
    private boolean isBookOpened;
    public MotionEvent touchEvent = null;
    private boolean isIdeaEmpty = true;
    private boolean isCopyAllowed = true;
    private boolean isAdInitialized;
    private boolean isFromShelf = false;
    private ArrayMap<String, String> chapExtraMap = new ArrayMap<>();
    private int mAdChapterCounter;
    private boolean mNeedRefresh = false;
    private GuideHelper guideHelper;

    private NightShadowBookBrowserFrameLayout frameLayout;
    private IdeaManager ideaManager;

    private HighLighter highLighter;
    private BookHighLight bookHighLight;
    private boolean hasPendingSelection;
    private int lastTouchY;
    private long lastTouchTime;
    boolean ideaLoading = false;

    private IdeaDialog ideaDialog;
    private String ideaDigest;
    private String ideaContent;

    private int readMode = 1;
    private int currentChapterId = -1;
    private int lastChapterId = -1;

    private ZoomGestureHandler bookCallback;

    public boolean isReaderReady;
    public LayoutCore layoutCore;
    public ConfigChanger configChanger;
    public BookView bookView;
    public BookModel book;
    public String bookPath;

    private static class ChapterChangeListener implements IdeaManager.IdeaChangeListener {

        private WeakReference<BookBrowserFragment> fragmentRef;

        public ChapterChangeListener(BookBrowserFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onChapterIdsChanged(boolean isPercent, ArrayList<Integer> chapterIds) {
            // The weak reference lets the idea manager keep this listener without holding the
            // fragment alive. The layout is rebuilt only when the changed chapters include the one
            // now on screen.
            if (fragmentRef != null && fragmentRef.get() != null && fragmentRef.get().layoutCore != null) {
                if (chapterIds.contains(fragmentRef.get().currentChapterId)) {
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

    public interface IdeaListCallback {
        void onIdeaListDismissed();
        void onIdeasLoaded(ListView list, ArrayList<IdeaItem> data);
    }

    static class ButtonBrightnessHelper {
        private static Field buttonBrightnessField;

        /**
         * The reflected field is looked up once and cached. The method returns false when this
         * platform's WindowManager.LayoutParams has no buttonBrightness field, and
         * setButtonBrightness then does nothing.
         */
        static boolean loadVipState() {
            if (buttonBrightnessField != null)
                return true;

            boolean avoid = true;
            try {
                buttonBrightnessField = Class.forName("android.view.WindowManager$LayoutParams")
                        .getField("buttonBrightness");
            } catch (ClassNotFoundException e) {
                avoid = false;
                e.printStackTrace();
            } catch (NoSuchFieldException e1) {
                avoid = false;
                e1.printStackTrace();
            }
            return avoid;
        }

        static void setButtonBrightness(WindowManager.LayoutParams windowParams, float value) {
            if (buttonBrightnessField == null)
                return;

            try {
                buttonBrightnessField.setFloat(windowParams, value);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e1) {
                e1.printStackTrace();
            }
        }
    }

    class FinishOnCancelListener implements APP.OnDialogCancelListener {
        @Override
        public void onCancel(Object param) {
            // Failure code 2 is recorded before the activity closes.
            finishWithFailCode(2);
            getActivity().finish();
        }
    }

    private void showFooterError(ListView list, View footView, String errorTip) {
        if (list.getFooterViewsCount() > 0) {
            footView.findViewById(R.id.idea_list_view_foot_loading_img).setVisibility(View.GONE);
            TextView loadingView = (TextView) footView.findViewById(R.id.idea_list_view_foot_fail_txt);
            loadingView.setVisibility(View.VISIBLE);
            loadingView.setText(errorTip);
        }
    }

    /**
     * The footer is changed only when the list really has a footer attached. A tap hands off to
     * the callback when there is one, and otherwise just hides the footer.
     */
    private void setFooterRetry(ListView list, View footView, IdeaListCallback updateUIListener) {
        if (list.getFooterViewsCount() > 0) {
            footView.findViewById(R.id.idea_list_view_foot_loading_img).setVisibility(View.INVISIBLE);
            TextView loadingView = (TextView) footView.findViewById(R.id.idea_list_view_foot_fail_txt);
            loadingView.setVisibility(View.VISIBLE);
            loadingView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (updateUIListener != null) {
                        updateUIListener.onIdeaListDismissed();
                    } else {
                        footView.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    private void clearSelection() {
        bookHighLight = null;
        exitHighlightMode(true);
    }

    /**
     * 900000003 and 900000002 are window ids passed to mControl.dissmiss. The page is redrawn only
     * when redraw is true.
     */
    private void exitHighlightMode(boolean redraw) {
        mControl.dissmiss(900000003);
        highLighter.clearPicture();
        layoutCore.exitHighlight();
        if (redraw)
            scheduleRefresh();
    }

    private void reportError(int errtype, String content) {
        BookItem bookItem = book.getBookItem();
        String bookName = bookItem.mName;
        StringBuffer sb = new StringBuffer();
        sb.append("time=" + System.currentTimeMillis());
        sb.append("&user=" + Account.getInstance().getUserName());
        sb.append("&book=" + bookName);
        sb.append("&bookid=" + book.getBookItem().mBookID);
        // The chapter is always sent as "0", whatever chapter is being read.
        sb.append("&chap=" + "0");
        sb.append("&type=" + errtype);
        sb.append("&message=" + content);

        HttpChannel findErrHttpChannel = new HttpChannel();
        findErrHttpChannel.setHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpClientHandle httpClientHandle, int eventType, Object pResult) {
                switch (eventType) {
                    case 0:
                        APP.showToast(R.string.feedback_false);
                        break;
                    case 5:
                        // Event 5 is a reply, and it counts as success when the body contains "ok"
                        // in any letter case. Event 0 is a failure.
                        if ((((String) pResult).toLowerCase().indexOf("ok") >= 0))
                            APP.showToast(R.string.feedback_ok);
                        else
                            APP.showToast(R.string.feedback_false);
                        break;
                    default:
                        break;
                }
            }
        });
        try {
            findErrHttpChannel.post(URL.appendURLParam(URL.URL_FIND_ERROR),
                    sb.toString().getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e3) {
            LOG.E("ireader2", "findErrHttpChannel getBytes error");
        }

        clearSelection();
    }

    private void copyContent() {
        String content = null;
        // An existing highlight supplies its stored summary. Otherwise the current selection is
        // read from the layout core.
        if (bookHighLight != null) {
            content = bookHighLight.summary;
        } else {
            content = layoutCore.getHighlightContent(-1, 0);
        }

        // When mLanguage is set, the text is converted with mode 1 before it is copied, so the
        // clipboard matches the script shown on screen.
        if (ConfigMgr.getInstance().getReadConfig().mLanguage)
            content = core.convertStrFanJian(content, 1);

        // Clipboard errors are caught and only printed, and the selection is cleared either way.
        try {
            ClipboardManager cmb = (ClipboardManager) getActivity().getApplicationContext()
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            cmb.setText(content);
            APP.showToast(getResources().getString(R.string.content_copy));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        clearSelection();
    }

    private void showIdeaDialog() {
        long keyID;
        if (bookHighLight == null) {
            // -36352 is the fallback colour when no "HighlightColor" has been stored;
            // updateHighlightColor writes that same key.
            int color = SPHelper.getInstance().getInt("HighlightColor", -36352);
            // lastTouchTime keeps the key of the highlight added here, and saveIdea falls back to
            // it when bookHighLight is still null. A negative value means the add was refused, for
            // example because the highlight already exists.
            lastTouchTime = book.addHighlight((String) null, color);
            keyID = lastTouchTime;
        } else {
            keyID = bookHighLight.id;
        }
        TaskMgr.getInstance().addFeatureTask(16);

        bookHighLight = DBAdapter.getInstance().queryHighLightByKeyID(keyID);
        exitHighlightMode(true);

        // bookHighLight can still be null here when lastTouchTime is positive, because the query
        // runs for a freshly added highlight too; the else branch then reads bookHighLight.remark,
        // so a null result with a positive key fails on the next line.
        if (bookHighLight == null && lastTouchTime <= 0) {
            APP.showToast(R.string.add_bookNote_isExist);
        } else {
            String remark = bookHighLight.remark;
            String summary = bookHighLight.summary;
            if (ConfigMgr.getInstance().getReadConfig().mLanguage && !TextUtils.isEmpty(summary)) {
                summary = core.convertStrFanJian(summary, 1);
            }
            final boolean initRemarkEmpty = TextUtils.isEmpty(remark);
            // A note with no remark yet, or no highlight record, takes its visibility from the
            // read config; an existing remark keeps the stored privacy flag.
            final boolean isPrivate = (initRemarkEmpty || bookHighLight == null) ?
                    ConfigMgr.getInstance().getReadConfig().mEnableSendIdeaOnlyForself :
                    bookHighLight.isPrivate();

            Bundle data = IdeaDialog.buildArguments(summary, remark, isPrivate,
                    book == null || book.getBookItem() == null || book.getBookItem().mBookID <= 0 ? false : true);
            saveIdeaBundle(data);

            final boolean initPrivate = isPrivate;
            ideaDialog = new IdeaDialog(getActivity(), new IdeaDialog.IdeaDialogListener() {
                @Override
                public void onSubmit(String content, String summary, boolean isOnlyForSelf) {
                    saveIdea(content, isOnlyForSelf, remark, initPrivate, initRemarkEmpty);
                    setIdeaContent(content, summary, isOnlyForSelf);

                    ArrayMap<String, String> params = new ArrayMap<>();
                    params.put("bid", getBookIdString());
                    params.put("cid", String.valueOf(getCurrentChapterId()));
                    params.put("type", isIdeaEmpty ? "shuzhai" : "xiangfa");
                    params.put("scope",isOnlyForSelf?"private":"all");
                    BEvent.event("cpl_xiangfa", params);

                }
            }, data);
            ideaDialog.show();
        }
    }

    private void setIdeaContent(String idea, String digest, boolean isOnlyForSelf) {
        ideaDigest = digest;
        ideaContent = idea;
        isIdeaEmpty = TextUtils.isEmpty(ideaContent);
    }

    private void saveIdea(final String content, final boolean isOnlyForSelf, final String remark, final boolean isPrivate, final boolean initRemarkEmpty) {
        // Nothing is saved when both old and new text are empty, or when the text and its privacy
        // are unchanged. This avoids a needless local write, upload or remote delete.
        if ((TextUtils.isEmpty(content) && TextUtils.isEmpty(remark)) ||
                (!TextUtils.isEmpty(content) && content.equals(remark) && isPrivate == isOnlyForSelf))
            return;
        // remarkEmpty refers to the new content, not the old remark. It is compared with
        // initRemarkEmpty below to tell an add from an edit.
        boolean remarkEmpty = TextUtils.isEmpty(content);
        if (!TextUtils.isEmpty(content)) {
            BEvent.event("ps_note01");
        }
        if (bookHighLight == null) {
            bookHighLight = DBAdapter.getInstance().queryHighLightByKeyID(lastTouchTime);
        }
        if (bookHighLight != null && bookHighLight.mIdea != null) {
            bookHighLight.mIdea.noteType = isOnlyForSelf ? 1 : 2;
            bookHighLight.unique = HighLightKeyUtil.getHighlightUnique(HighLightKeyUtil.getBookUnique(book.getBookItem()),
                    bookHighLight.positionS, bookHighLight.positionE);

            // A chapterId of 0 marks an idea whose location has not been filled in yet. The
            // chapter index from layoutCore is zero-based and is stored one-based, so index 4 is
            // saved as chapter 5.
            if (bookHighLight.mIdea.chapterId == 0) {
                bookHighLight.mIdea.chapterId = layoutCore.getHighlightParagraphChapterIndex() + 1;
                bookHighLight.mIdea.paragraphId = layoutCore.getHighlightParagraphID();
                bookHighLight.mIdea.paragraphOffset = layoutCore.getHighlightParagraphSrcOff();
                bookHighLight.mIdea.notesId = bookHighLight.id;
                // A chapter with no name is labelled from its one-based index through the
                // idea_from_chapter format string.
                bookHighLight.mIdea.chapterName = TextUtils.isEmpty(layoutCore.getChapterNameCur()) ?
                        String.format(APP.getString(R.string.idea_from_chapter), layoutCore.getChapIndexCur() + 1)
                        : layoutCore.getChapterNameCur();
                ideaManager.updateIdea(bookHighLight);
            }
        }

        // The remark is written to the local highlight before any sync call, so the idea manager
        // calls below work on the updated record.
        book.updateHighlightRemark(bookHighLight, content);

        // A note that ends up private is only updated locally when it was private before, is now
        // empty, or had no remark before.
        if ((isPrivate || TextUtils.isEmpty(content) || initRemarkEmpty) && isOnlyForSelf) {
            ideaManager.updateIdea(bookHighLight);
        } else {
            // Clearing the text of a note that had a remark removes the idea locally, and also
            // remotely when it was public before.
            if (TextUtils.isEmpty(content)) {
                if (!initRemarkEmpty) {
                    ideaManager.removeIdea(bookHighLight);
                    if (!isPrivate) {
                        ideaManager.deleteRemoteIdea(bookHighLight, false);
                    }
                }
            } else {
                if (!isOnlyForSelf) {
                    // Public text counts as an add when a first remark is written, or when a
                    // private note becomes public; otherwise it is an update. A note that was
                    // public, had a remark, and is still public is sent as an update.
                    boolean isAdd = (initRemarkEmpty && !remarkEmpty) || isPrivate;
                    ideaManager.uploadIdea(bookHighLight, !isAdd, null);
                } else {
                    // A public note turned private is re-uploaded, then its remote public copy is
                    // deleted when the new text is not empty.
                    ideaManager.uploadIdea(bookHighLight, remarkEmpty == initRemarkEmpty, null);
                    if (!remarkEmpty) {
                        ideaManager.deleteRemoteIdea(bookHighLight, false);
                    }
                }
            }
        }
        // The selection is cleared and the page redrawn before the guide is shown, so the guide
        // does not appear over a live highlight.
        clearSelection();
        scheduleRefresh();

        mControl.dissmiss(900000002);
        showCircleGuide(isOnlyForSelf);
    }

    private void showCircleGuide(boolean isOnlyForSelf) {
        if (isOnlyForSelf)
            return;
        // The counter is kept per book id and rises each time a public idea is saved.
        int currCount = SPHelper.getInstance().getInt("circle_recent_count" + book.getBookItem().mBookID, 0);
        SPHelper.getInstance().setInt("circle_recent_count" + book.getBookItem().mBookID, currCount + 1);
        if (mControl.hasShowMenu()) {
            if (guideHelper == null)
                guideHelper = new GuideHelper();
            guideHelper.showGuide(getActivity(), frameLayout, "guide_idea_circel_communication");
        } else {
            // When the menu is hidden, it is opened first, and the guide is posted 300 ms later so
            // the menu has time to show before the guide is anchored to frameLayout.
            if (GuideManager.shouldShow("guide_idea_circel_communication", 1001)) {
                toggleReadMenu();
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (guideHelper == null)
                            guideHelper = new GuideHelper();
                        guideHelper.showGuide(getActivity(), frameLayout, "guide_idea_circel_communication");
                    }
                }, 300);

            }
        }
    }

    private void shareNote(String content, String idea, int noteType) {
        clearSelection();
        // A result of -1 from the network type check means there is no connection, and sharing
        // stops before any share data is built.
        if (DeviceInfor.getNetTypeImmediately(APP.getAppContext()) == -1) {
            APP.showToast(R.string.share_note_network_disconnect_tips);
            return;
        }
        BookItem book = this.book.getBookItem();
        MessageReqNote note = new MessageReqNote(getString(R.string.share_note_remark), content, idea,
                ShareUtil.getPosReading(), ShareUtil.getTypeNote(), "");
        note.mShareType = UIShareCard.ShareContentType.SHARE_TYPE_IDEA;
        note.mBookName = book.mName;
        note.mAuthor = StringUtil.isNullOrEmpty(book.mAuthor) ? "" : book.mAuthor;
        note.isHideEdit = false;
        note.mIconPath = PATH.getBookCoverPath(book.mFile);
        note.mBookId = getBookIdString();
        note.mChapterId = String.valueOf(getCurrentChapterId());
        note.mImageURL = URL.appendURLParam(URL.URL_COVER_DOWNLOAD + this.book.getBookItem().mBookID);

        note.mNoteType = noteType;
        try {
            JSONObject tmp = new JSONObject();
            tmp.put("pos", ShareUtil.getPosReading());
            BEvent.event("share", tmp.toString());
        } catch (Exception e) {
        }

        try {
            JSONObject tmp = new JSONObject();
            tmp.put("id",String.valueOf(book.mBookID));
            tmp.put("remark", !StringUtil.isNullOrEmpty(idea));
            note.add(tmp.toString());
        } catch (Exception e) {

        }


        EventMapData eventMapData = new EventMapData();
        eventMapData.page_type = "reading";
        eventMapData.page_name = getBookName();
        eventMapData.page_key = this.bookId;
        eventMapData.cli_res_type = "line_share";
        Util.clickEvent(eventMapData);

        EventMapData eventMapData1 = new EventMapData();
        eventMapData1.page_type = "reading";
        eventMapData1.page_name = getBookName();
        eventMapData1.page_key = this.bookId;
        eventMapData1.cli_res_type = "line_theme";
        eventMapData1.cli_res_id = String.valueOf(0);
        eventMapData1.cli_res_name = "style-0";

        Util.clickEvent(eventMapData1);
        Share.getInstance().onShare(getActivity(), ShareEnum.NOTE, note, new ShareStatus());
    }

    private void highlightWithDefaultColor() {
        // This acts only on a fresh selection. When a highlight is already selected, nothing
        // happens and the selection is left in place.
        if (bookHighLight == null) {
            int color = SPHelper.getInstance().getInt("HighlightColor", -36352);
            long id = book.addHighlight((String) null, color);
            TaskMgr.getInstance().addFeatureTask(16);
            // A negative id means the highlight was not added, and no colour event is logged for
            // it.
            if (id < 0) {
                APP.showToast(R.string.add_bookNote_isExist);
            } else {
                ArrayMap<String, String> params = new ArrayMap<>();
                params.put("color", String.valueOf(color));
                params.put("tg", "pan");
                BEvent.event("ps_color", params);
            }
            clearSelection();
        }
    }

    private void deleteHighlight() {
        if (bookHighLight != null) {
            book.removeHighlight(bookHighLight);
            // The local copy of the field is taken after removeHighlight, so the sync notice is
            // still built from the removed item's positions.
            BookHighLight bookHighLight = this.bookHighLight;
            if (bookHighLight != null) {
                String bookUnique = HighLightKeyUtil.getBookUnique(book.getBookItem());
                // The sync change is sent only for books that have a non-blank unique key. The
                // type code 2 is passed through unchanged.
                if (!StringUtil.isBlank(bookUnique)) {
                    String uni = HighLightKeyUtil.getHighlightUnique(bookUnique, bookHighLight.positionS, bookHighLight.positionE);
                    ArrayList<String> ups = new ArrayList<>();
                    ups.add(uni);
                    NoteSyncManager.getInstance().notifyChange(2, bookUnique, ups);
                }
                this.bookHighLight = null;
            }
        } else {
            book.removeSelectedHighlight();
        }
        clearSelection();
    }

    public String getBookIdString() {
        // These getters fall back to "0", "" and 0 when the book or its item is not loaded yet.
        return book != null && book.getBookItem() != null ? String.valueOf(book.getBookItem().mBookID) : "0";
    }

    public String getBookName() {
        return book != null && book.getBookItem() != null ? book.getBookItem().mName : "";
    }

    private int getBookIntId() {
        return book != null && book.getBookItem() != null ? book.getBookItem().mBookID : 0;
    }

    private void setHighlightColor(int color) {
        updateHighlightColor(color, true);
    }

    private void applyHighlightColor(int color,boolean withColorEvent) {
        updateHighlightColor(color, withColorEvent);
    }

    private void updateHighlightColor(int color, boolean withColorEvent) {
        // The chosen colour is stored first, so it becomes the default for later highlights, even
        // when adding the highlight fails.
        SPHelper.getInstance().setInt("HighlightColor", color);
        if (highLighter != null) highLighter.setSelectColor(color);

        if (bookHighLight != null) {
            book.changeHighlightColor(bookHighLight, color);
            // The same type is passed as both the old and the new value, so only the colour
            // changes.
            layoutCore.editHighlightItem(bookHighLight.id, bookHighLight.getType(), bookHighLight.getType());
            layoutCore.onRefreshPage(false);
            ideaManager.refreshIdea(bookHighLight);
            clearSelection();
        } else {
            if (book.addHighlight((String) null, color) < 0) APP.showToast(R.string.add_bookNote_isExist);
            clearSelection();
        }

        if (withColorEvent) {
            ArrayMap<String, String> params = new ArrayMap<>();
            params.put("color", String.valueOf(color));
            BEvent.event("ps_color", params);
            TaskMgr.getInstance().addFeatureTask(16);
        }
    }

    private void preloadCoreResource(String coreResPath, boolean isRecyle, boolean share) {
    }

    private void showErrorReportDialog() {
        // The map keys 0 to 5 are the list positions, and the position picked is sent as the error
        // type.
        Map<Integer, String> map = new ArrayMap<>();
        map.put(0, APP.getString(R.string.book_error_font));
        map.put(1, APP.getString(R.string.book_error_content));
        map.put(2, APP.getString(R.string.book_error_chapSort));
        map.put(3, APP.getString(R.string.book_error_ad));
        map.put(4, APP.getString(R.string.book_error_contentTitle));
        map.put(5, APP.getString(R.string.book_error_other));
        mListDialogHelper = new ListDialogHelper(getActivity(), map);
        OnZYItemClickListener listener = new OnZYItemClickListener() {
            @Override
            public void onItemClick(ZYDialog dialog, AdapterView<?> parent, View view,
                                    int position, long id) {
                mListDialogHelper.updateView(position);
                if (bookHighLight != null)
                    reportError(position, bookHighLight.summary);
                else
                    reportError(position, layoutCore.getHighlightContent(-1, 0));
            }
        };
        AlertDialog dialog = mListDialogHelper.buildDialogSys(getActivity(),
                listener, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Closing the dialog drops the selection whether or not a report was sent.
                        clearSelection();
                        hideNavigationBarIfIdle();
                    }
                });

        dialog.show();
    }

    private boolean exitIfSdcardUnavailable() {
        // A book on internal storage never needs the SD card. Other books close the reader when
        // Util.toastSdcard reports the card as unavailable.
        boolean isInternalBook = false;
        if (book != null) {
            isInternalBook = PATH.isInternalBook(book.getBookItem().mFile);
        }
        if (!isInternalBook && Util.toastSdcard()) {
            finish();
            return true;
        }
        return false;
    }

    private boolean isPanelShowing() {
        // The panel counts as showing only when the gesture handler exists and says so itself.
        return bookCallback != null && bookCallback.isShowing();
    }

}
