package com.torbedor.iReader.read.ui;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.vellelor.iReader.shiguang.R;
import com.torbedor.iReader.DB.KeyValueDb;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIEventCallback;
import com.torbedor.iReader.JNI.ui.JNITokenLoader;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.ACTION;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.core.serializedEpub.ChapPackKeys;
import com.torbedor.iReader.core.serializedEpub.bean.ChapPackFeeInfo;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.idea.bean.IdeaItem;
import com.torbedor.iReader.plugin.dync.PluginLauncher;
import com.torbedor.iReader.read.Book.BookModel;
import com.torbedor.iReader.read.Book.TxtBook;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.extension.view.AnimateCircleImageView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ChapterFeePresenter;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.uploadicon.UploadIconManager;

import epub.task.ChapPackDownloader;
import chappack.ChapPackFee;
import chappack.ChapPackTask;
import epub.task.ChapPackTaskManager;
import epub.task.ChapterTokenProvider;
import download.ChapPackDownloadCallback;
import privilege.PrivilegeManager;
import reader.ReadStatusView;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

public class BookBrowserFragment extends BaseFragment<ChapterFeePresenter> implements JNIEventCallback, JNITokenLoader, GlobalObserver.EpubFontSwitchObserver, ReadUiCallback {

    public static boolean sEnabled;
    public static final String DICT_DIR = "dict";
    public static final String DICT_FILE_NAME = "dict.utf8.xdb";
    public static boolean flagC = false;

    private boolean isAutoScrolling;
    private boolean mNeedRefresh;
    private ReadStatusView mBrowserLayout;
    public boolean isChapAdShowReported;
    private RectF imgRect;
    private String chapterToken;
    private boolean isChapPackPending;
    private Activity_BookBrowser_TXT activity;
    private AbsWindow topWindow;
    private AbsWindow bottomWindow;
    public LayoutCore layoutCore;

    public ConfigChanger configChanger;
    public BookView bookView;
    public BookModel book;

    public String bookPath;
    private boolean isBookOpened;
    private Rect mHighLightRect;
    private BookHighLight bookHighLight;
    private long lastTouchTime;
    private int lastChapterId = -1;
    private int lastPageIndex = -1;

    public MotionEvent touchEvent = null;
    public String bookType = "";

    private int readMode = 1;
    private int currentChapterId = -1;

    /** 备份屏幕padding */
    private int diffScreenPadding[] = {0, 0, 0, 0};
    boolean isFromDrm = false;
    private boolean isDeleteDialogShown = false;

    public interface IdeaListCallback {
        void onIdeaListDismissed();

        void onIdeasLoaded(ListView ideaListView, ArrayList<IdeaItem> list);
    }

    static class ButtonBrightnessHelper {

        private static Field buttonBrightnessField;

        /**
         * The reflected field is looked up once and cached. After one successful lookup every
         * later call returns true without reflection; a failed lookup leaves the field null and is
         * retried on the next call.
         */
        static boolean isSupported() {
            boolean tag = true;
            if (buttonBrightnessField == null) {
                try {
                    Class<?> c = Class.forName("android.view.WindowManager$LayoutParams");
                    buttonBrightnessField = c.getField("buttonBrightness");
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    tag = false;
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                    tag = false;
                }
            }
            return tag;
        }

        /**
         * Does nothing unless isSupported() has found the field beforehand; reflection errors are
         * logged and ignored.
         */
        static void setButtonBrightness(WindowManager.LayoutParams params, float value) {
            if (buttonBrightnessField != null) {
                try {
                    buttonBrightnessField.setFloat(params, value);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void showDeleteContentDialog() {
        // Guards against stacking the dialog twice while this fragment is alive.
        if (isDeleteDialogShown) {
            return;
        }
        // The per-book key must have been stored as true beforehand; its absence means the dialog
        // is not wanted for this book.
        boolean isCanShow = KeyValueDb.getInstance().getBoolean("chapter_content_delete_dialog" + getBookIntId(), false);
        if (!isCanShow) {
            return;
        }
        if (getActivity() != null && getActivity() instanceof ActivityBase) {
            if (book instanceof TxtBook && !book.isUnsupported()) {
                isDeleteDialogShown = true;
                AlertDialogController dialogControl = ((ActivityBase) getActivity()).getAlertDialogController();
                final ViewGroup viewGroup = (ViewGroup) View.inflate(getActivity(), R.layout.delete_content_check, null);
                Util.applyAlertDialogCenterMargin(viewGroup);
                ((TextView) viewGroup.findViewById(R.id.delete_content_show)).setText(R.string.read_chap_error_delete_content);
                final CheckBox checkBox = (CheckBox) viewGroup.findViewById(R.id.delete_source_checkbox);
                // The CheckBox has already toggled itself when this runs, so "unshow" is reported
                // only when it becomes checked.
                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (checkBox.isChecked()) {
                            reportClickEvent("unshow");
                        }
                    }
                });
                // Tapping the surrounding container toggles the box by hand; the report is sent
                // when it goes from unchecked to checked, matching the CheckBox's own listener.
                viewGroup.findViewById(R.id.checkbox_container).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!checkBox.isChecked()) {
                            reportClickEvent("unshow");
                        }
                        checkBox.setChecked(!checkBox.isChecked());
                    }
                });

                IDefaultFooterListener newListener = new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int what, Object msg) {
                        // Event 1 is ignored; 11 is the confirm button and every other event
                        // counts as cancel.
                        if (what == 1) {
                            return;
                        }
                        if (what == 11) {
                            // The reader is closed before the downloaded .zycp chapter files of
                            // this book are deleted.
                            finish();
                            File file = new File(PATH.getSerializedEpubBookDir(getBookIntId()));
                            if (file.isDirectory()) {
                                File[] files = file.listFiles(new FilenameFilter() {
                                    @Override
                                    public boolean accept(File file, String filename) {
                                        return !TextUtils.isEmpty(filename) && filename.endsWith(".zycp");
                                    }
                                });
                                for (File f : files) {
                                    f.delete();
                                    if (file.isFile() && file.exists()) {
                                        file.delete();
                                    }
                                }
                            }
                            // After deleting, the key is removed so the dialog is not offered
                            // again for this book.
                            KeyValueDb.getInstance().remove("chapter_content_delete_dialog" + getBookIntId());
                            reportClickEvent("confirm");
                        } else {
                            boolean isChecked = checkBox.isChecked();
                            // Cancelling with "don't show again" checked also removes the key;
                            // cancelling without it leaves the dialog eligible next time.
                            if (isChecked) {
                                KeyValueDb.getInstance().remove("chapter_content_delete_dialog" + getBookIntId());
                            }
                            reportClickEvent("cancel");
                        }
                    }
                };
                dialogControl.setListenerResult(newListener);
                dialogControl.showDialogSingle(getActivity(), viewGroup, APP.getString(R.string.ask_tital), APP.getString(R.string.btn_cancel), "", APP.getString(R.string.btn_ok), false, true);
            }

        }
    }

    private void reportClickEvent(String res_type) {
        // Without a book item there is no name or id to report, so nothing is sent.
        if (book == null || book.getBookItem() == null) {
            return;
        }
        ArrayMap<String, String> ext = new ArrayMap<String, String>();
        ext.put("page_type", "reading");
        ext.put("page_name", book.getBookItem().mName);
        ext.put("page_key", String.valueOf(book.getBookItem().mBookID));
        ext.put("cli_res_type", res_type);
        BEvent.clickEvent(ext, true, null);
    }

    public void setDiffScreenPadding(int diffStatusBarHeight[]) {
        diffScreenPadding = diffStatusBarHeight;
    }

    public void resetScroll() {
        if (book != null) {
            book.scrollTo(0.0F, 0.0F);
        }
    }

    /**
     * A book counts as invalid when it is missing, unsupported, has an over-status of 1 or has a
     * book id of 0.
     */
    private boolean isBookInvalid() {
        return book == null || book.getBookItem() == null || book.isUnsupported()
                || book.getBookItem().mBookOverStatus == 1 || book.getBookItem().mBookID == 0;
    }

    @Override
    public byte[] loadToken(int bookID, int chapterID) {
        // The token text is filled into tempSb by the provider, but chapterToken is only assigned
        // later on the UI thread, so it may still hold the previous chapter's token when this
        // method returns.
        final StringBuilder tempSb = new StringBuilder();
        byte[] ret = ChapterTokenProvider.loadToken(bookID, chapterID, tempSb);
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            public void run() {
                chapterToken = tempSb.toString();
            }
        });
        // The native layer receives the token bytes directly; the string copy is for UI-side use
        // only.
        return ret;
    }

    public ChapPackFee.Callback getChapPackFeeCallback() {
        return mBrowserLayout != null ? mBrowserLayout.getFeeCallback() : null;
    }

    public ChapPackDownloadCallback getChapPackDownloadCallback() {
        return mBrowserLayout != null ? mBrowserLayout.getDownloadCallback() : null;
    }

    private void handleChapPackFeeMessage(Message msg) {
        if (!isCloudBook() || msg.obj == null || !(msg.obj instanceof ChapPackFeeInfo)) {
            return;
        }

        ChapPackFeeInfo chapPackInfo = (ChapPackFeeInfo) msg.obj;
        // A start after the end means there is nothing to buy in this range; the purchase is
        // reported as failed and the fee page is reopened.
        if (chapPackInfo.startIndex > chapPackInfo.endIndex) {
            APP.showToast(APP.getResources().getString(R.string.chap_download_buy_fail));
            int maxIndex = layoutCore.getCatalogCount();
            // The fee page is only reopened when the start still lies within the catalog, i.e. not
            // past the last chapter.
            if (maxIndex > 0 && chapPackInfo.startIndex <= maxIndex) {
                // Close the dialog with this id first so the fee page does not open on top of it.
                if (mControl != null && mControl.isShowing(900000008)) {
                    mControl.dissmiss(900000008);
                }
                openFeePage(0, true);
            }
        } else {
            boolean isExistAll = false;
            if (!StringUtil.isEmpty(chapPackInfo.assetInfo)) {
                // Any parse failure leaves isExistAll false, so the pack is then downloaded
                // instead of the fee page being opened.
                try {
                    // assetInfo 为逗号分隔的 "起始章-结束章" 区间
                    String[] arrayAsset = chapPackInfo.assetInfo.split(",");
                    boolean isBreak = false;
                    for (String anArrayAsset : arrayAsset) {
                        String[] subAsset = anArrayAsset.split("-");
                        // Entries that are not exactly "start-end" are ignored rather than treated
                        // as an error.
                        if (subAsset.length != 2) {
                            continue;
                        }
                        int subEnd = Integer.parseInt(subAsset[1].trim());
                        // Ranges that end before the requested start cannot hold any needed
                        // chapter.
                        if (subEnd < chapPackInfo.startIndex) {
                            continue;
                        }

                        int subStart = Integer.parseInt(subAsset[0].trim());
                        if (subStart <= subEnd) {
                            // Start at whichever is later, the range start or the requested start,
                            // so chapters before startIndex are never checked.
                            int j = subStart > chapPackInfo.startIndex ? subStart : chapPackInfo.startIndex;
                            for (; j <= subEnd; j++) {
                                // assetInfo bounds are 1-based chapter numbers while
                                // isChapterMissing takes a 0-based index, hence j - 1. For
                                // "3-5,8-10" with startIndex 4, indexes 3, 4, 7, 8 and 9 are
                                // checked.
                                if (((TxtBook) book).isChapterMissing(j - 1)) {
                                    isBreak = true;
                                    break;
                                }
                            }
                        }

                        if (isBreak) {
                            break;
                        }
                    }

                    if (!isBreak) {
                        isExistAll = true;
                    } else {
                        isExistAll = false;
                    }
                } catch (Exception e) {
                }
            }

            // Download only when some chapter in the owned ranges is still missing locally;
            // otherwise every owned chapter is already present and the fee page is shown directly.
            if (!isExistAll) {
                ChapPackDownloader.getInstance().request(1, "", chapPackInfo, getChapPackDownloadCallback(), getChapPackFeeCallback());
            } else {
                if (mControl != null && mControl.isShowing(900000008)) {
                    mControl.dissmiss(900000008);
                }
                openFeePage(0, true);
            }
        }
    }

    private void requestChapPackFee() {
        // Only cloud books with a pending chap-pack request are handled here.
        if (!isCloudBook() || !isChapPackPending || book == null) {
            return;
        }

        String taskKey = ChapPackKeys.getFeeTaskKey(getBookId3());
        ChapPackTask task = ChapPackTaskManager.getInstance().getTask(taskKey);
        // A fee task or a download task already registered for this book means a request is in
        // flight, so no second one is started.
        if (null == task) {
            taskKey = ChapPackKeys.getDownloadTaskKey(getBookId3());
            task = ChapPackTaskManager.getInstance().getTask(taskKey);
            if (null == task) {
                int chapId = book.getCurrentChapterIndex();
                // Scan forward from the current chapter (0-based) to the first chapter not present
                // locally. If none is missing, chapId ends at getChapterCount().
                while (chapId < book.getChapterCount()) {
                    if (((TxtBook) book).isChapterMissing(chapId)) {
                        break;
                    }

                    chapId++;
                }

                // 找到第一个未下载的章节
                int requestStartChapId = chapId + 1;

                ChapPackFeeInfo chapPackInfo = new ChapPackFeeInfo();
                chapPackInfo.bookId = getBookIntId();
                chapPackInfo.bookName = getBookName2();
                // The 1-based start is one past the 0-based index found above: current chapter 2
                // with index 4 missing gives startIndex 5. When no chapter is missing it is
                // getChapterCount() + 1.
                chapPackInfo.startIndex = requestStartChapId;

                String feeUrl = URL.appendURLParam(URL.URL_EBK3_KEY_DOWNLOAD + getBookId3());
                ChapPackDownloader.getInstance().request(1, feeUrl, chapPackInfo, getChapPackDownloadCallback(), getChapPackFeeCallback());
            }
        }
    }

    private void updateChapPackState() {
    }

    /**
     * Sends a "show" event for an ad block; nothing is sent when there is no book item.
     */
    private void reportChapAdShowEvent(String adId) {
        LOG.D("chapad2", "reportChapAdShowEvent mBook: " + book + " adId: " + adId);
        if (book != null && book.getBookItem() != null) {
            String bookId = "" + book.getBookItem().mBookID;
            String bookName = book.getBookItem().mName;
            Map<String, String> eventMap = new ArrayMap<String, String>();
            eventMap.put("page_type", "reading");
            eventMap.put("page_name", bookName);
            eventMap.put("page_key", bookId);
            eventMap.put("cli_res_type", "show");
            eventMap.put("block_type", "ad");
            eventMap.put("block_id", adId);
            BEvent.showEvent(eventMap, true, null);
            LOG.D("chapad2", "reportChapAdShowEvent done, bookId: " + bookId + " bookName: " + bookName + " adId: " + adId);
        }
    }

    @Override
    public void setImgRect(RectF imgRect) {
        // A null rect is ignored, so the last non-null rect stays in place.
        if (imgRect != null) {
            this.imgRect = imgRect;
        }
    }

    public RectF getImgRect() {
        return imgRect;
    }

    /**
     * 更新权益状态下的 AdLayout
     */
    protected void refreshPrivilegeState() {
        // Ads are hidden only when a privilege is currently available; otherwise the ad layout is
        // left unchanged.
        boolean hasValidPrivilege = PrivilegeManager.getInstance().isAvailable(true);
        if (hasValidPrivilege) {
            refreshAdLayout();
            setAdVisibility(View.GONE, false);
        }
    }

    @Override
    protected IntentFilter getIntentFilter() {
        return ACTION.getIntentFilter("com.torbedor.iReader.dj.privilegeBroadCast");
    }

    @Override
    protected void handlerReceive(Context context, Intent intent) {
        if (intent != null && !TextUtils.isEmpty(intent.getAction())) {
            // Only the privilege broadcast is handled, and the VIP state is reloaded only when a
            // privilege is available.
            if ("com.torbedor.iReader.dj.privilegeBroadCast".equals(intent.getAction())) {
                if (PrivilegeManager.getInstance().isAvailable(true)) {
                    loadVipState();
                }

            }
        }
    }

    /**
     * Holds the fragment weakly so the idea manager does not keep a closed reader alive.
     */
    private static class ChapterChangeListener implements IdeaManager.IdeaChangeListener {
        private WeakReference<BookBrowserFragment> fragmentRef;

        public ChapterChangeListener(BookBrowserFragment fragment) {
            this.fragmentRef = new WeakReference<BookBrowserFragment>(fragment);
        }

        @Override
        public void onChapterIdsChanged(boolean isPublic, ArrayList<Integer> updatedChapters) {
            // Does nothing once the fragment or its layout core is gone.
            if (fragmentRef == null || fragmentRef.get() == null || fragmentRef.get().layoutCore == null) {
                return;
            }
            // Relayout and refresh only when the chapter on screen is among those whose ideas
            // changed.
            if (updatedChapters.contains(fragmentRef.get().currentChapterId)) {
                fragmentRef.get().layoutCore.applyConfigChange();
                fragmentRef.get().scheduleRefresh();
            }
        }
    }

    class BundleKeys {
        static final String KEY_CALLBACK = "callback";
        static final String KEY_DATA = "data";
        static final String KEY_BEFORE_CLOSE = "before_close";
        static final String KEY_LOCATION = "location";
    }

    private static class ExtendedIdeaHolder extends IdeaHolder {
        public TextView extraText;
    }

    private static class IdeaHolder {
        public ViewGroup container;
        public TextView nickNameText;
        public AnimateCircleImageView avatarView;
        public ImageView privateIcon;
        public ImageView likeIcon;
        public ImageView authorIcon;
        public ImageView vipIcon;
        public TextView likeCountText;
        public TextView levelText;
        public TextView contentView; //书评内容
        public View divider; //分割线
        public TextView countAnimView;
        public String avatarPath;
    }

    public class IdeaListAdapter extends BaseAdapter {
        private AvatarClickListener clickListener = new AvatarClickListener();
        private ArrayList<IdeaItem> ideaList;
        private boolean isNight;
        private boolean isFromParagraphClick;

        public IdeaListAdapter(ArrayList<IdeaItem> list, boolean isNight, boolean isFromParagraphClick) {
            this.ideaList = list;
            this.isNight = isNight;
            this.isFromParagraphClick = isFromParagraphClick;
        }

        public void setNightMode(boolean isNight) {
            this.isNight = isNight;
        }

        /**
         * Page 1, or an empty current list, replaces the list; later pages append only items not
         * already present. An empty first page keeps the old items, while a null list clears
         * everything.
         */
        public synchronized void updateItems(ArrayList<IdeaItem> list, int pageNum) {
            if (list != null) {
                if (ideaList == null || ideaList.size() == 0 || pageNum == 1) {
                    if (list.size() > 0) {
                        // Cloned so later changes to the caller's list do not alter the adapter's
                        // data.
                        ideaList = (ArrayList<IdeaItem>) list.clone();
                    }
                } else {
                    ideaList.addAll(Util.getDifferent(ideaList, (ArrayList<IdeaItem>) list.clone()));
                }
            } else {
                ideaList = null;
            }
            notifyDataSetChanged();
        }

        public int getCount() {
            return ideaList == null ? 0 : ideaList.size();
        }

        /**
         * Returns the position rather than the IdeaItem.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            final IdeaItem poplistItem = ideaList.get(position);
            IdeaHolder holder;
            if (convertView == null) {
                holder = new IdeaHolder();
                convertView = View.inflate(getActivity(), R.layout.list_item_idea, null);
                initViewHolder(holder, convertView);
            } else {
                // Relies on the recycled view's tag holding its IdeaHolder.
                holder = (IdeaHolder) convertView.getTag();
            }
            // Colors are set on every bind because recycled rows may come from the other theme.
            if (isNight) {
                holder.nickNameText.setTextColor(APP.getResources().getColor(R.color.color_dark_text_tertiary));
                holder.contentView.setTextColor(APP.getResources().getColor(R.color.color_dark_text_secondary));
            } else {
                holder.nickNameText.setTextColor(APP.getResources().getColor(R.color.color_common_text_tertiary));
                holder.contentView.setTextColor(APP.getResources().getColor(R.color.color_common_text_primary));
            }
            holder.privateIcon.setVisibility(poplistItem.isPrivate() ? View.VISIBLE : View.INVISIBLE);

            // Level, VIP, like and author marks are shown only for public ideas opened from a
            // paragraph click.
            if (!poplistItem.isPrivate() && isFromParagraphClick) {
                holder.vipIcon.setVisibility(View.VISIBLE);
                holder.levelText.setVisibility(poplistItem.level > 0 ? View.VISIBLE : View.INVISIBLE);
                RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) holder.vipIcon.getLayoutParams();
                if (poplistItem.is_vip) {
                    holder.vipIcon.setImageResource(R.drawable.vip_list);
                    rl.rightMargin = Util.dipToPixel2(getActivity(), 5);
                } else {
                    holder.vipIcon.setImageDrawable(null);
                    rl.rightMargin = 0;
                }
                holder.levelText.setText("LV" + poplistItem.level);
                if (!TextUtils.isEmpty(poplistItem.getCycleId()) && !TextUtils.isEmpty(poplistItem.getTopicId())) {
                    holder.likeIcon.setVisibility(View.VISIBLE);
                    holder.likeCountText.setVisibility(View.VISIBLE);
                    if (poplistItem.isAuthor) {
                        holder.authorIcon.setVisibility(View.VISIBLE);
                        RelativeLayout.LayoutParams rl1 = (RelativeLayout.LayoutParams) holder.authorIcon.getLayoutParams();
                        // Passing 0 removes ALIGN_PARENT_RIGHT that a recycled row may carry, so
                        // the author icon sits left of the like icon.
                        rl1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                        rl1.addRule(RelativeLayout.LEFT_OF, holder.likeIcon.getId());
                    } else {
                        holder.authorIcon.setVisibility(View.INVISIBLE);
                    }
                    if (poplistItem.liked) {
                        holder.likeIcon.setImageResource(R.drawable.up_press);
                        holder.likeCountText.setTextColor(BookBrowserFragment.this.getResources().getColor(R.color.color_common_text_accent));
                    } else {
                        holder.likeIcon.setImageResource(R.drawable.up_default);
                        holder.likeCountText.setTextColor(BookBrowserFragment.this.getResources().getColor(R.color.color_common_text_secondary));
                    }
                    holder.likeIcon.setClickable(true);
                    setupLikeButton(holder.likeIcon, holder.likeCountText, holder.countAnimView, poplistItem, position);
                    holder.likeCountText.setText(Util.getFormatNum(poplistItem.likeNum));
                    holder.levelText.setTag(poplistItem);
                    holder.vipIcon.setTag(poplistItem);
                    holder.levelText.setOnClickListener(clickListener);
                    holder.vipIcon.setOnClickListener(clickListener);
                } else {
                    holder.likeIcon.setVisibility(View.INVISIBLE);
                    holder.likeCountText.setVisibility(View.INVISIBLE);
                    if (poplistItem.isAuthor) {
                        holder.authorIcon.setVisibility(View.VISIBLE);
                        RelativeLayout.LayoutParams rl1 = (RelativeLayout.LayoutParams) holder.authorIcon.getLayoutParams();
                        // Without the like icon the author icon is pinned to the right edge.
                        rl1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    } else {
                        holder.authorIcon.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                holder.likeIcon.setVisibility(View.INVISIBLE);
                holder.likeCountText.setVisibility(View.INVISIBLE);
                holder.authorIcon.setVisibility(View.INVISIBLE);
                holder.vipIcon.setVisibility(View.INVISIBLE);
                holder.levelText.setVisibility(View.INVISIBLE);
            }
            holder.nickNameText.setText(poplistItem.getNickName());
            // The formatted remark is preferred when present.
            String content = poplistItem.getRemarkFormat() == null ? poplistItem.getRemark() : poplistItem.getRemarkFormat();
            holder.contentView.setText(content);
            // The divider is hidden only under the last row, and only when the list has fewer than
            // 15 items.
            holder.divider.setVisibility(position == getCount() - 1 && getCount() < 15 ? View.INVISIBLE : View.VISIBLE);
            BookBrowserFragment.this.bindIdeaToHolder(holder, poplistItem);
            holder.nickNameText.setTag(poplistItem);
            holder.avatarView.setTag(poplistItem);
            holder.nickNameText.setOnClickListener(clickListener);
            holder.avatarView.setOnClickListener(clickListener);
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showIdeaActions(poplistItem, position);
                }
            });
            return convertView;
        }

        class AvatarClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                IdeaItem poplistItem = (IdeaItem) v.getTag();
                Bundle bundle = new Bundle();
                bundle.putString("userName", poplistItem.getUserId());
                // For the user's own idea, the avatar and frame come from the current account
                // rather than the item.
                bundle.putString("userIcon", poplistItem.isOrthersIdea() ? poplistItem.getUserIcon() : Account.getInstance().getAvatar());
                bundle.putString("avatarFrame", poplistItem.isOrthersIdea() ? poplistItem.getUserAvatarUrl() : UploadIconManager.getInstance().getIconInfo().frameUrl);
                PluginLauncher.startFragment(getActivity(), PluginLauncher.getPluginPrefix("pluginwebdiff_djbookdetail") + "/PersonalFragment", bundle, -1, true);
            }
        }
    }
}
