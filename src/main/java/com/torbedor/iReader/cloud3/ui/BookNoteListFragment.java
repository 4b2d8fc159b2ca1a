/*
 * Shows a book's highlights and position-based notes in a list, and handles deleting, editing,
 * sharing and exporting them. The adapter reports row actions through ideaListener. Deleting hands
 * the note to the presenter. Editing launches a plugin editor under code 8455, and its result
 * returns through handleResult, which updates the row, the local store and the sync manager.
 * animateRemove slides a row out and collapses the rows below it, then removes the item and
 * decrements the counts on the presenter's book info; the fragment closes once the list is empty.
 * The toolbar menu opens an export dialog that writes every note to a text file or shares it as
 * plain text.
 */
package com.torbedor.iReader.cloud3.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ListView;

import com.vellelor.iReader.shiguang.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Share.MessageReqNote;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.Platform.Share.ShareEnum;
import com.torbedor.iReader.Platform.Share.ShareStatus;
import com.torbedor.iReader.Platform.Share.ShareUtil;
import com.torbedor.iReader.Platform.Share.UIShareCard;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cloud3.vo.CloudNoteRsp;
import com.torbedor.iReader.cloud3.vo.NoteEventListener;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.dync.PluginLauncher;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;

import notesync.HighLightKeyUtil;
import notesync.NoteSyncManager;
import ideadb.PercentIdeaDao;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Takes its data and book info from BookNotePresenter, which the constructor creates and attaches
 * before any view exists.
 */
public class BookNoteListFragment extends BaseFragment<BookNotePresenter> {
    protected View rootView;
    private ListView listView;
    private BookNoteAdapter adapter;
    /**
     * Adapter index of the note sent to the editor; handleResult relies on it to know which row
     * the returned text belongs to.
     */
    private int selectedPosition;
    /**
     * Held in a field so the dialog's click listener can reach the same helper to refresh its
     * view.
     */
    private ListDialogHelper mListDialogHelper;

    /**
     * Keys of the click-event map built by logEvent.
     */
    public static final String PAGE_TYPE = "page_type";
    public static final String pageName = "page_name";
    public static final String PAGE_KEY = "page_key";
    public static final String NOTE_LIST = "note_list";

    /**
     * Also used as map keys in logEvent; the constants below are the values passed as the clicked
     * resource type.
     */
    public static final String cliResType = "cli_res_type";
    public static final String cliResId = "cli_res_id";
    public static final String open = "open";
    public static final String bk = "bk";
    public static final String delete = "delete";
    public static final String edit = "edit";
    public static final String share = "share";

    private static final int ANIM_DURATION = 300;

    public BookNoteListFragment() {
        super();
        // The presenter must exist before onCreateView and the listeners run, because they read
        // bookInfo, resInfo and title from it.
        BookNotePresenter presenter = new BookNotePresenter(this);
        setPresenter(presenter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.cloud_note_book_list, container, false);
        listView = (ListView) rootView.findViewById(R.id.cloudNoteBookList);
        View shadowView = rootView.findViewById(R.id.top_shadow_view);
        // Shadow drawable and height come from ThemeManager, so they follow the current theme
        // rather than fixed layout values.
        shadowView.setBackgroundDrawable(ThemeManager.getInstance().getDrawable(R.drawable.cloud_slid_bar_layer));
        shadowView.getLayoutParams().height = ThemeManager.getInstance().getDimensionPixelSize(R.dimen.theme_shadow_up_height);
        // Must run after listView is found, because it attaches the adapter to that view.
        initList();
        return rootView;
    }

    @Override
    public void finish() {
        // Presenter is released both here and in onDestroy, so whichever path ends the fragment
        // frees it.
        mPresenter.release();
        super.finish();
    }


    @Override
    public void onDestroy() {
        mPresenter.release();
        super.onDestroy();
    }

    @Override
    public boolean onBackPress() {
        // Closes the fragment before the base class handles the back press.
        finish();
        return super.onBackPress();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Editor results can arrive as an activity result or as a fragment result; both paths go
        // through the same handler.
        handleResult(resultCode, data);
    }

    @Override
    protected void onFragmentResult(int requestCode, int resultCode, Intent data) {
        super.onFragmentResult(requestCode, resultCode, data);
        handleResult(resultCode, data);
    }

    private void handleResult(int resultCode, Intent data) {
        // Only code 8455, the code the edit action launches the editor with, is handled, and only
        // when extras are present; other results are ignored.
        if (resultCode == 8455 && data != null && data.getExtras() != null) {
            String modifyNote = data.getExtras().getString("remark");
            boolean isPrivate = data.getExtras().getBoolean("noteType");
            // An empty returned remark leaves the note untouched, so nothing is saved or synced.
            if (!TextUtils.isEmpty(modifyNote)) {
                // selectedPosition was set when the edit began, so this fetches the same note that
                // was sent to the editor.
                LocalIdeaBean light = (LocalIdeaBean) adapter.getItem(selectedPosition);
                if (light instanceof BookHighLight) {
                    // The flag maps to noteType 1 when private and 2 otherwise; a highlight with
                    // no mIdea keeps no note type.
                    if (((BookHighLight) light).mIdea != null) {
                        ((BookHighLight) light).mIdea.noteType = isPrivate ? 1 : 2;
                    }
                } else if (light instanceof PercentIdeaBean) {
                    ((PercentIdeaBean) light).noteType = isPrivate ? 1 : 2;
                }
                // style holds a millisecond timestamp; buildNoteText sorts by it and prints its
                // date, so an edited note counts as newest.
                light.style = System.currentTimeMillis();
                light.remark = modifyNote;
                adapter.updateItem(selectedPosition, light);
                adapter.notifyDataSetChanged();
                // Scrolls back to the edited row, which notifyDataSetChanged may have moved out of
                // view.
                listView.setSelection(selectedPosition);
                if (light instanceof BookHighLight) {
                    BookHighLight highLight = (BookHighLight) light;
                    if (highLight.mIdea != null) {
                        // Refreshes notesId from the database by the start and end positions
                        // before the highlight row is rewritten.
                        highLight.mIdea.notesId = DBAdapter.getInstance().queryNoteIdByUnique(highLight.positionS, highLight.positionE);
                    }
                    DBAdapter.getInstance().updateHighLightByPostion(highLight, false);
                } else {
                    // Any note that is not a BookHighLight is cast to PercentIdeaBean here, so the
                    // adapter must hold only these two kinds.
                    PercentIdeaDao.getInstance().update((PercentIdeaBean) light);
                }
                // 同步笔记
                NoteSyncManager.getInstance().syncNote(mPresenter.bookInfo, light, DeviceInfor.mBrand + DeviceInfor.mModelNumber);
            }
        }
    }

    private void initList() {
        // Starts with no data; updateNotes fills it later.
        adapter = new BookNoteAdapter(getContext(), null);
        listView.setAdapter(adapter);
        adapter.setNoteEventListener(ideaListener);
    }

    /**
     * Receives row actions from the adapter: event 1 deletes, 2 edits and 3 shares. Each handled
     * action is logged with the book name and id.
     */
    private NoteEventListener ideaListener = new NoteEventListener() {
        @Override
        public void onNoteEvent(LocalIdeaBean highLight, int eventType) {
            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("bid", mPresenter.bookInfo.mUnique);
            map.put("name", mPresenter.bookInfo.mBookName);
            String unique;
            // Highlights get a key built from the resource type and their start and end positions;
            // other notes provide their own unique value. The key is logged as the clicked
            // resource id.
            if (highLight instanceof BookHighLight) {
                unique = HighLightKeyUtil.getKey(mPresenter.resInfo.cliResType, highLight.positionS, highLight.positionE);
            } else {
                unique = highLight.getUnique();
            }
            switch (eventType) {
                case 1:
                    // Deletion is handed to the presenter; animateRemove is the public method that
                    // animates a row out.
                    mPresenter.deleteNote(highLight);
                    logEvent(NOTE_LIST, mPresenter.bookInfo.mBookName, mPresenter.bookInfo.mUnique, delete, unique);
                    break;
                case 2:
                    // Remembered so handleResult can find this note again when the editor returns.
                    selectedPosition = adapter.indexOf(highLight);
                    Bundle bundle = new Bundle();
                    bundle.putInt("supportEntrance", 4);
                    // The editor is told its entry point is 4 and its limit is 500, and it gets
                    // the formatted remark and the note's unique value.
                    bundle.putInt("maxCount", 500);
                    bundle.putCharSequence("remark", highLight.remarkFormat);
                    bundle.putString("unique", highLight.unique);
                    PluginLauncher.startFragment(getActivity()
                            , PluginLauncher.getPluginPrefix("pluginwebdiff_djbookdetail") + "/BookCommentFragmentNew"
                            , bundle
                            , 8455
                            , false);
                    logEvent(NOTE_LIST, mPresenter.bookInfo.mBookName, mPresenter.bookInfo.mUnique, edit, unique);
                    break;
                case 3:
                    // A network type of -1 is treated as no connection: a toast is shown and the
                    // method returns without sharing or logging.
                    if (DeviceInfor.getNetTypeImmediately(APP.getAppContext()) == -1) {
                        APP.showToast(R.string.share_note_network_disconnect_tips);
                        return;
                    }
                    // Card icon path is the cover directory plus the book name and ".jpg".
                    String fileapth = PATH.getCoverDir() + mPresenter.bookInfo.mBookName + ".jpg";
                    // The share statistic is sent on its own; any JSON or send failure is dropped
                    // so sharing continues.
                    try {
                        JSONObject tmp = new JSONObject();
                        tmp.put("pos", ShareUtil.getPosCloudnote());
                        BEvent.event("share", tmp.toString());
                    } catch (Exception e) {
                    }
                    MessageReqNote note = new MessageReqNote(getString(R.string.share_note_remark), highLight.summary, highLight.remark, ShareUtil.getPosCloudnote(),
                            ShareUtil.getTypeNote(), "");
                    note.mIconPath = fileapth;
                    note.isHideEdit = false;
                    note.mShareType = UIShareCard.ShareContentType.SHARE_TYPE_IDEA;
                    note.mBookName = mPresenter.bookInfo.mBookName;
                    note.mBookId = mPresenter.bookId;
                    if (highLight instanceof BookHighLight) {
                        BookHighLight bookHighLight = (BookHighLight) highLight;
                        if (bookHighLight.mIdea != null) {
                            // Only a highlight with an attached idea passes its note type to the
                            // share card; other notes leave the card's default.
                            note.mNoteType = bookHighLight.mIdea.noteType;
                        }
                    }
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("id", String.valueOf(mPresenter.bookInfo.mUnique));
                        // The extra payload records the book id and whether the note has a
                        // non-blank remark.
                        obj.put("remark", !StringUtil.isBlank(highLight.remark));
                        note.add(obj.toString());
                    } catch (Exception e) {
                    }
                    Share.getInstance().onShare(getActivity(), ShareEnum.NOTE, note, new ShareStatus());
                    logEvent(NOTE_LIST, mPresenter.bookInfo.mBookName, mPresenter.bookInfo.mUnique, share, unique);
                    break;
            }
        }
    };

    /**
     * Posted to the handler so it runs after pending layout work and the visible child views are
     * current.
     */
    public void animateRemove(final LocalIdeaBean bookHighLight) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                // Scans only the visible children, matching a row's holder by equals plus equal
                // start and end positions; label rows have a different holder type and are
                // skipped.
                int size = listView.getChildCount();
                int index = 0;
                for (int i = 0; i < size; i++) {
                    Object obj = listView.getChildAt(i).getTag();
                    if (obj instanceof BookNoteAdapter.NoteViewHolder) {
                        BookNoteAdapter.NoteViewHolder holder = (BookNoteAdapter.NoteViewHolder) obj;
                        if (holder.ideaBean.equals(bookHighLight) && holder.ideaBean.positionS.equals(bookHighLight.positionS) && holder.ideaBean.positionE.equals(bookHighLight.positionE)) {
                            index = i;
                            break;
                        }
                    }
                }
                View tagView = listView.getChildAt(index);
                View nextView = listView.getChildAt(index + 1);
                boolean flag = false;
                // With no view below, or only a label with no row after it, the slide-out itself
                // removes the item. Otherwise the collapse animation of the next row does the
                // removal, so the item is removed exactly once.
                if (nextView == null || (nextView.getTag() instanceof BookNoteAdapter.LabelViewHolder
                        && listView.getChildAt(index + 2) == null)) {
                    flag = true;
                }
                // The removed row always slides out; whether its own animation removes the item
                // depends on flag.
                animateOut(tagView, flag, bookHighLight);
                if (!flag) {
                    // When a label sits right below, the row after the label is collapsed and the
                    // label is moved up with it. Each moves up by the removed row's measured
                    // height.
                    if (nextView.getTag() instanceof BookNoteAdapter.LabelViewHolder) {
                        View nNextView = listView.getChildAt(index + 2);
                        animateCollapse(nNextView, nextView, tagView.getMeasuredHeight(), bookHighLight);
                    } else {
                        animateCollapse(nextView, null, tagView.getMeasuredHeight(), bookHighLight);
                    }
                }
            }
        });
    }

    // 动画：划出
    private void animateOut(View tagView, boolean isRemove, final LocalIdeaBean bookHighLight) {
        // A null view means the row was not found on screen, and nothing happens, including no
        // removal.
        if (tagView != null) {
            // Slides the row right by its own width, so it leaves the screen over 300 ms.
            TranslateAnimation animation = new TranslateAnimation(0, tagView.getMeasuredWidth(), 0, 0);
            animation.setInterpolator(getContext(), R.anim.interpolator_decelerate);
            animation.setDuration(ANIM_DURATION);
            tagView.startAnimation(animation);
            if (isRemove) {
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Removal happens when the slide ends so the row stays drawn during the
                        // animation. An empty adapter afterwards closes the fragment.
                        adapter.removeItem(bookHighLight);
                        updateNoteCount(bookHighLight);
                        adapter.notifyDataSetChanged();
                        if (adapter.getCount() == 0) {
                            finish();
                        }
                    }
                });
            }
        }
    }

    /**
     * Highlights decrement mNotenums and other notes mScaleNotenums; the total is always
     * decremented but held at zero or above. For example, a total of 0 would become -1 and is
     * reset to 0.
     */
    private void updateNoteCount(LocalIdeaBean bookHighLight) {
        if (bookHighLight instanceof BookHighLight) {
            mPresenter.bookInfo.mNotenums -= 1;
        } else {
            mPresenter.bookInfo.mScaleNotenums -= 1;
        }
        mPresenter.bookInfo.mTotalNoteNum -= 1;
        if (mPresenter.bookInfo.mTotalNoteNum < 0) {
            mPresenter.bookInfo.mTotalNoteNum = 0;
        }
    }

    // 动画：后续条目上移
    private void animateCollapse(View tagView, View holderLabelView, int preViewHei, final LocalIdeaBean bookHighLight) {
        // A null next row means nothing is moved and this method removes nothing.
        if (tagView != null) {
            if (holderLabelView != null) {
                // The label moves up by the same distance as the row below it, so both stay
                // aligned while the gap closes.
                TranslateAnimation animation2 = new TranslateAnimation(0, 0, 0, -preViewHei);
                animation2.setInterpolator(getContext(), R.anim.interpolator_decelerate);
                animation2.setDuration(ANIM_DURATION);
                holderLabelView.startAnimation(animation2);
            }
            TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -preViewHei);
            animation.setInterpolator(getContext(), R.anim.interpolator_decelerate);
            animation.setDuration(ANIM_DURATION);
            tagView.startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The item leaves the adapter only when the collapse ends. If the list is then
                    // empty the fragment finishes without refreshing the adapter; otherwise the
                    // list is redrawn.
                    adapter.removeItem(bookHighLight);
                    updateNoteCount(bookHighLight);
                    if (adapter.getCount() == 0) {
                        finish();
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    private void showExportDialog(final CloudNoteRsp rsp) {
        // Nothing is offered when the response is null or both the highlight list and the position
        // list are null or empty.
        if (rsp == null || (rsp != null && ((rsp.highLightList == null || rsp.highLightList.size() == 0) && (rsp.percentIdeaList == null || rsp.percentIdeaList.size() == 0)))) {
            APP.showToast(R.string.cloud_tip_note_none);
            return;
        }
        // LinkedHashMap keeps insertion order, so the local-file option is listed before the share
        // option; the click handler switches on the item id against the same keys 5 and 6.
        Map<Integer, String> data = new LinkedHashMap<Integer, String>();
        data.put(5, APP.getResources().getString(R.string.cloud_my_notebook_daochu_local));
        data.put(6, APP.getResources().getString(R.string.cloud_my_notebook_daochu_other));
        mListDialogHelper = new ListDialogHelper(getActivity(), data);
        OnZYItemClickListener listener = new OnZYItemClickListener() {

            @Override
            public void onItemClick(ZYDialog dialog, AdapterView<?> parent, View view, int position, long id) {
                mListDialogHelper.updateView(position);
                switch ((int) id) {
                    case 5:
                        exportToFile(rsp);
                        break;
                    case 6:
                        shareNotes(rsp);
                        break;
                }
            }
        };
        mListDialogHelper.buildDialogSys(getActivity(), listener).show();
    }

    private void exportToFile(CloudNoteRsp rsp) {
        FileOutputStream fos = null;
        try {
            // Repeats the empty check so the method writes nothing for a response without notes.
            if (rsp != null && ((rsp.highLightList != null && rsp.highLightList.size() != 0) || (rsp.percentIdeaList != null && rsp.percentIdeaList.size() != 0))) {
                String filePath = PATH.getNoteBook();
                // The notebook directory is created on first export.
                if (!FILE.isDirExist(filePath)) {
                    FILE.createDir(filePath);
                }
                // File name is the book name, a dash and a localized suffix, with ".txt" added; an
                // export of the same book opens that path again, and FileOutputStream truncates
                // any existing content.
                String fileName = rsp.bookName + "-" + APP.getString(R.string.read_bz);
                filePath += fileName + ".txt";
                File file = new File(filePath);
                file.createNewFile();
                fos = new FileOutputStream(file);
                // Text is encoded as UTF-8 so the non-ASCII labels written by buildNoteText
                // survive.
                fos.write(buildNoteText(rsp).getBytes("UTF-8"));
                String tip = String.format(APP.getString(R.string.cloud_my_notebook_Export_SUC), filePath);
                // The success dialog shows the full file path. Any exception skips it, with no
                // message.
                APP.showDialog_OK(APP.getString(R.string.cloud_my_notebook_edit_daochu), tip, null, null);
            }
        } catch (Exception e) {
        } finally {
            // The stream is closed whether or not the write succeeded.
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void shareNotes(CloudNoteRsp rsp) {
        // Subject uses the same name as the exported file; the body is the same text buildNoteText
        // produces.
        shareText(rsp.bookName + "-" + APP.getString(R.string.read_bz), buildNoteText(rsp));
    }

    /**
     * Merges highlights and position notes into one list and returns a CRLF-separated text block
     * with one entry per note. Returns an empty string for a null or empty response.
     */
    private String buildNoteText(CloudNoteRsp rsp) {
        StringBuilder sb = new StringBuilder();
        try {
            if (rsp != null && ((rsp.highLightList != null && rsp.highLightList.size() != 0) || (rsp.percentIdeaList != null && rsp.percentIdeaList.size() != 0))) {
                ArrayList<LocalIdeaBean> list = new ArrayList<LocalIdeaBean>();
                if (rsp.highLightList != null) {
                    list.addAll(rsp.highLightList);
                }
                if (rsp.percentIdeaList != null) {
                    list.addAll(rsp.percentIdeaList);
                }
                Collections.sort(list, new Comparator() {
                    @Override
                    public int compare(Object o, Object o1) {
                        return compareIdeas((LocalIdeaBean) o, (LocalIdeaBean) o1);
                    }

                    public int compareIdeas(LocalIdeaBean item1, LocalIdeaBean item2) {
                        // Larger style, the newer timestamp, sorts first, so the list is newest to
                        // oldest.
                        return item1.style > item2.style ? -1 : 1;
                    }
                });
                int size = list.size();
                // Walks the sorted list backwards, so output runs oldest first. For styles 100,
                // 300 and 200, the sort gives 300, 200, 100, and the loop prints 100, 200, 300.
                for (int i = size - 1; i >= 0; i--) {
                    LocalIdeaBean idea = list.get(i);
                    // The remark is stored as HTML; only emoticons are converted before it is
                    // written as plain text.
                    String remarkIdea = ZyEditorHelper.fromHtmlOnlyHandleEmot(idea.remark);
                    // Notes with no start position are left out of the text.
                    if (!StringUtil.isEmptyText(idea.positionS)) {
                        // Each entry is the date, the quoted original, the remark and a blank
                        // line. A missing remark prints an empty idea line.
                        String date = (String) (DateFormat.format("yyyy-MM-dd", idea.style));
                        sb.append(date).append("\r\n");
                        sb.append("原文：").append(idea.summary).append("\r\n");
                        sb.append("想法：").append(StringUtil.isEmptyText(remarkIdea) ? "" : remarkIdea).append("\r\n");
                        sb.append("\r\n");

                    }
                }
            }
        } catch (Exception e) {
            // If building fails part way, the entries already appended are returned.
            return sb.toString();
        }
        return sb.toString();
    }

    /*
     * 分享文本
     */
    private void shareText(String title, String result) {
        // An empty body shares nothing, so no chooser opens for a book without notes.
        if (!StringUtil.isEmptyText(result)) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, result);
            if (title != null) {
                share.putExtra(Intent.EXTRA_SUBJECT, title);
            }
            try {
                // A chooser lets the user pick any app that accepts plain text. It is started from
                // the app's current activity, and any failure there is only printed.
                Intent intent = Intent.createChooser(share, APP.getString(R.string.choose_title));
                APP.getCurrActivity().startActivity(intent);
            } catch (Throwable e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void assembleToolbar() {
        // Falls back to the default notes title when the presenter has no title.
        if (TextUtils.isEmpty(mPresenter.title)) {
            mToolbar.setTitle(R.string.high_line_note);
        } else {
            mToolbar.setTitle(mPresenter.title);
        }
        mToolbar.inflateMenu(R.menu.menu_booknote);
    }

    @Override
    public boolean onToolMenuItemClick(MenuItem item) {
        // Every menu item opens the export dialog for the presenter's full note response.
        showExportDialog(mPresenter.resInfo);
        return super.onToolMenuItemClick(item);
    }

    /**
     * 统计点击事件
     *
     * @param pageName 书名
     */
    public static void logEvent(String pageType, String pageName, String pageKey, String cliResType, String cliResId) {
        // Only non-null arguments are added, so the page type is the only key always present.
        ArrayMap<String, String> eventMap = new ArrayMap<String, String>();
        eventMap.put(PAGE_TYPE, pageType);
        if (pageName != null) {
            eventMap.put(BookNoteListFragment.pageName, pageName);
        }
        if (pageKey != null) {
            eventMap.put(PAGE_KEY, pageKey);
        }
        if (cliResType != null) {
            eventMap.put(BookNoteListFragment.cliResType, cliResType);
        }
        if (cliResId != null) {
            eventMap.put(BookNoteListFragment.cliResId, cliResId);
        }
        PluginRely.clickEvent(eventMap, true, null);
    }

    /**
     * Replaces the adapter's data with the response and redraws the list.
     */
    public void updateNotes(CloudNoteRsp cRestoreRsp) {
        adapter.setData(cRestoreRsp);
        adapter.notifyDataSetChanged();
    }
}
