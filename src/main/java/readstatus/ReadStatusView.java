/*
 * A window whose panel, 85% of the page width, shows the book's name, a row of tabs and one list;
 * each tab fills the list with a new adapter for chapters, bookmarks or highlights. build uses the
 * book, core and panel width that show stores, so show sets them before asking the window control
 * to open the window. The open tab and the scroll of the bookmark and note lists live in static
 * fields of WindowUIChapList, so they outlast this window. Taps go to the listener with the tab
 * type, and deletes and chapter-pack events call refresh to rebuild the open tab.
 */
package readstatus;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cloud3.ui.BookNotePresenter;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.plugin.dync.PluginLauncher;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Book.BookModel;
import com.torbedor.iReader.read.Core.RenderConfig;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.window.AbsWindow;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.iReader.ui.window.WindowUIChapList;
import com.vellelor.iReader.shiguang.R;

import java.util.ArrayList;

import catalog.BookmarkListAdapter;
import catalog.ChapterListAdapter;
import catalog.NoteListAdapter;
import catalog.OnCatalogItemClickListener;

/**
 * The catalogue window, a panel from the left: the book's chapters, its bookmarks and its notes,
 * one tab each. A tap on a row goes there (through the reader's listener); a long press on a
 * bookmark or note offers to delete it.
 */
public class ReadStatusView extends AbsWindow {
    /**
     * The tab types are also the tabs' positions in the tab row, the value kept in gTabIndex and
     * the type handed to the listener.
     */
    public static final int TYPE_CHAPTER = 0;
    public static final int TYPE_BOOKMARK = 1;
    public static final int TYPE_NOTE = 2;
    /**
     * Id under which the window control shows this window.
     */
    private static final int WINDOW_ID = 900000001;

    private BookModel mBook;
    private LayoutCore mCore;
    private IdeaManager mIdeaManager;
    private OnCatalogItemClickListener mListener;
    /**
     * Starts on the tab last opened in any catalogue window, since gTabIndex is static.
     */
    private int mType = WindowUIChapList.gTabIndex;
    private ListView mListView;
    private View mEmptyView;
    private ViewGroup mTabs;
    /**
     * Width of the panel in pixels, set by show and used by build as the width of the root view.
     */
    private int mPanelWidth;

    public ReadStatusView(Context context) {
        super(context);
    }

    public void setIdeaManager(IdeaManager ideaManager) {
        mIdeaManager = ideaManager;
    }

    public void setOnItemClickListener(OnCatalogItemClickListener listener) {
        mListener = listener;
    }

    /** Opens the window over the page (width and height of the page; the ad's height is left out below). */
    public void show(WindowControl control, BookModel book, LayoutCore core, RenderConfig renderConfig, int width, int height, int adHeight) {
        mBook = book;
        mCore = core;
        // This is 85% of the page width, or of the screen's width when the width given is 0 or
        // less; for example, 1080 gives (int) 918.0 = 918.
        mPanelWidth = (int) ((width > 0 ? width : getResources().getDisplayMetrics().widthPixels) * 0.85f);
        control.show(WINDOW_ID, this);
    }

    @Override
    protected void build(int id) {
        super.build(id);
        // The layout is inflated against this view only for its layout params; it is added below
        // with the panel's own params.
        View root = LayoutInflater.from(getContext()).inflate(R.layout.read_catalog, this, false);
        ((TextView) root.findViewById(R.id.read_catalog_book)).setText(mBook == null ? "" : mBook.getBookName());
        mListView = (ListView) root.findViewById(R.id.read_catalog_list);
        mEmptyView = root.findViewById(R.id.read_catalog_empty);
        mTabs = (ViewGroup) root.findViewById(R.id.read_catalog_tabs);
        // The field for the notes-manage button is declared lower in the class, beside
        // openNotesList.
        mNotesManage = root.findViewById(R.id.read_catalog_notes_manage);
        mNotesManage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openNotesList();
            }
        });
        // Each tab's index in the row is taken as its type, so the layout's tab order has to match
        // chapter, bookmark, note.
        for (int i = 0; i < mTabs.getChildCount(); i++) {
            // Copied into a final local so that each listener keeps its own index.
            final int type = i;
            mTabs.getChildAt(i).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTab(type);
                }
            });
        }
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Without a listener a tap does nothing; the item comes from the current adapter,
                // and mType tells which kind it is.
                if (mListener != null) {
                    mListener.onItemClick(parent.getAdapter().getItem(position), parent.getAdapter(), mType);
                }
            }
        });
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (mListener != null) {
                    mListener.onItemLongClick(parent.getAdapter().getItem(position), parent.getAdapter(), mType);
                }
                // The long press is always consumed, so no ordinary click follows it, even with no
                // listener set.
                return true;
            }
        });
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(mPanelWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
        addView(root, lp);
        // Fills the list for the remembered tab once the views exist.
        showTab(mType);
    }

    private void showTab(int type) {
        // This must run before mType changes, so the scroll is saved for the tab being left.
        rememberScroll();
        mType = type;
        WindowUIChapList.gTabIndex = type;
        for (int i = 0; i < mTabs.getChildCount(); i++) {
            mTabs.getChildAt(i).setSelected(i == type);
        }
        BaseAdapter adapter;
        if (type == TYPE_BOOKMARK) {
            adapter = new BookmarkListAdapter(getContext(), mBook.getBookMarks());
        } else if (type == TYPE_NOTE) {
            adapter = new NoteListAdapter(getContext(), mBook.getHighlights());
        } else {
            // Any other type, an unknown one included, falls back to the chapter list, marked at
            // the core's current chapter.
            adapter = new ChapterListAdapter(getContext(), mBook.getChapterList(false), mCore.getChapIndexCur());
        }
        mListView.setAdapter(adapter);
        // The chapter list scrolls to the current chapter; the other lists return to the saved row
        // and its pixel offset.
        if (type == TYPE_CHAPTER) {
            mListView.setSelection(((ChapterListAdapter) adapter).getCurrentPosition());
        } else if (type == TYPE_BOOKMARK) {
            mListView.setSelectionFromTop(WindowUIChapList.gMarkLastIndex, WindowUIChapList.gMarkLastOffset);
        } else {
            mListView.setSelectionFromTop(WindowUIChapList.gNotesLastIndex, WindowUIChapList.gNotesLastOffset);
        }
        // An empty tab shows the empty view in place of the list.
        boolean empty = adapter.getCount() == 0;
        mEmptyView.setVisibility(empty ? VISIBLE : GONE);
        mListView.setVisibility(empty ? GONE : VISIBLE);
        // The notes-manage entry shows only on the notes tab, and only for a book with a BookItem,
        // whose file path openNotesList reads.
        mNotesManage.setVisibility(type == TYPE_NOTE && mBook.getBookItem() != null ? VISIBLE : GONE);
    }

    /** Keeps where the bookmark or note list was scrolled to, for the next time it shows. */
    private void rememberScroll() {
        // There is nothing to save before the first tab is shown, or for chapters, whose position
        // follows the current chapter instead.
        if (mListView == null || mListView.getAdapter() == null || mType == TYPE_CHAPTER) {
            return;
        }
        View first = mListView.getChildAt(0);
        // This is the top of the first visible row, negative when that row is partly scrolled off,
        // or 0 when no row is laid out.
        int offset = first == null ? 0 : first.getTop();
        if (mType == TYPE_BOOKMARK) {
            WindowUIChapList.gMarkLastIndex = mListView.getFirstVisiblePosition();
            WindowUIChapList.gMarkLastOffset = offset;
        } else {
            WindowUIChapList.gNotesLastIndex = mListView.getFirstVisiblePosition();
            WindowUIChapList.gNotesLastOffset = offset;
        }
    }

    /** Shows the open tab again, after the book's marks or position changed. */
    public void refresh() {
        // Before build there is no list, so a refresh does nothing then.
        if (mListView != null) {
            showTab(mType);
        }
    }

    /** Offers to delete the bookmark that was pressed. */
    public void showBookmarkOptions(Activity activity, final Object obj) {
        new AlertDialog.Builder(activity).setItems(new CharSequence[]{activity.getString(R.string.reader_delete)},
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The book deletes marks given as a list, so the single mark is wrapped in
                        // one.
                        ArrayList<BookMark> marks = new ArrayList<>();
                        marks.add((BookMark) obj);
                        mBook.deleteBookMarks(marks);
                        refresh();
                    }
                }).show();
    }

    /** Offers to delete the note or highlight that was pressed. */
    public void showNoteOptions(Activity activity, final Object obj, int type) {
        new AlertDialog.Builder(activity).setItems(new CharSequence[]{activity.getString(R.string.reader_delete)},
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The pressed item is removed from the book as an idea, then the open tab
                        // is rebuilt.
                        mBook.removeIdea((LocalIdeaBean) obj);
                        refresh();
                    }
                }).show();
    }

    // ---- the book's notes list ----

    private View mNotesManage;

    /** The book's notes list (BookNoteListFragment: delete, edit, share, export) over the reader. */
    private void openNotesList() {
        Bundle args = new Bundle();
        // The book's file path is passed to the notes page as its book path.
        args.putString(BookNotePresenter.KEY_BOOK_PATH, mBook.getBookItem().mFile);
        // A local copy keeps the book for the release listener even after release clears mBook.
        final BookModel book = mBook;
        BaseFragment notes = PluginLauncher.createFragment(PluginLauncher.getPageUrl("BookNoteListFragment"), args);
        ((BookNotePresenter) notes.getPresenter()).setOnReleaseListener(new Runnable() {
            @Override
            public void run() {
                // Once the notes page is released, the book reloads its highlights, so changes
                // made there show in the reader.
                book.reloadHighlights();
            }
        });
        // The context has to be an ActivityBase, or this cast throws.
        ActivityBase activity = (ActivityBase) getContext();
        // The page covers the reader: its windows (this one, at once, and the menu under it) close.
        disableAnimation();
        activity.getWindowControl().clear();
        activity.getCoverFragmentManager().startFragment(notes);
    }

    public void release() {
        // The list's scroll is saved before the book and core are dropped, so the bookmark or note
        // tab reopens at the same row.
        rememberScroll();
        mListener = null;
        mBook = null;
        mCore = null;
    }

    /** The reader hands on a change of configuration in split screen: the status is laid out again. */
    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        requestLayout();
    }

    // ---- the reader's chapter packs ----

    /** Told a pack's price or download while the catalogue shows: the chapter list is shown again. */
    public chappack.ChapPackFee.Callback getFeeCallback() {
        // Any fee answer rebuilds the open tab, whichever tab that is.
        return new chappack.ChapPackFee.Callback() {
            @Override
            public void onFee(com.torbedor.iReader.core.serializedEpub.bean.ChapPackFeeInfo info) {
                refresh();
            }
        };
    }

    /**
     * When a task ends, the open tab is rebuilt whether the task succeeded or not.
     */
    public observer.ChapPackDownloadCallback getDownloadCallback() {
        return new observer.ChapPackDownloadCallback() {
            @Override
            public void onTaskFinish(observer.ObservableTask observable, boolean success, Object data) {
                refresh();
            }
        };
    }
}
