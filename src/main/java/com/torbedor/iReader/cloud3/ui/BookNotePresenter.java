package com.torbedor.iReader.cloud3.ui;

import android.os.Bundle;
import android.view.View;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.cloud3.vo.CloudNoteRsp;
import com.torbedor.iReader.cloud3.vo.NoteBookInfo;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

import java.util.ArrayList;

import ideadb.PercentIdeaDao;
import notesync.HighLightKeyUtil;
import notesync.NoteSyncManager;

/**
 * A book's notes for BookNoteListFragment: the book on the shelf named by the argument
 * KEY_BOOK_PATH, its highlights from DBAdapter's highlight table and its page ideas from
 * PercentIdeaDao; a note deleted goes from both and its key is handed to NoteSyncManager.
 */
public class BookNotePresenter extends FragmentPresenter<BookNoteListFragment> {
    /** The book's file, as the shelf keeps it. */
    public static final String KEY_BOOK_PATH = "bookPath";

    public NoteBookInfo bookInfo = new NoteBookInfo();
    public CloudNoteRsp resInfo;
    /** The book's server id ("0" for a local book). */
    public String bookId = "0";
    public String title;
    private BookItem mBook;
    private Runnable mOnRelease;

    public BookNotePresenter(BookNoteListFragment fragment) {
        super(fragment);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = mView.getArguments();
        // Without arguments, or when no shelf book has the path, mBook stays null. The fields then
        // keep their defaults (bookId "0") and loadNotes shows empty lists.
        mBook = args == null ? null : DBAdapter.getInstance().queryBook(args.getString(KEY_BOOK_PATH));
        if (mBook != null) {
            bookId = String.valueOf(mBook.mBookID);
            title = mBook.mName;
            bookInfo.mBookName = mBook.mName;
            // This is the key that deleteNote builds highlight keys from and passes to
            // NoteSyncManager.
            bookInfo.mUnique = HighLightKeyUtil.getBookUnique(mBook);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loads here rather than in onCreate because updateNotes fills the fragment's views.
        loadNotes();
    }

    /** Reads the book's notes and shows them. */
    public void loadNotes() {
        CloudNoteRsp rsp = new CloudNoteRsp();
        rsp.bookName = bookInfo.mBookName;
        rsp.cliResType = bookInfo.mUnique;
        // With no book, fresh empty lists stand in for query results, so the counts below and the
        // removes in deleteNote always have a list.
        rsp.highLightList = mBook == null ? new ArrayList<BookHighLight>() : DBAdapter.getInstance().queryHighLightsByBook(mBook.mID);
        rsp.percentIdeaList = mBook == null ? new ArrayList<PercentIdeaBean>() : PercentIdeaDao.getInstance().queryByBook(mBook.mID);
        bookInfo.mNotenums = rsp.highLightList.size();
        bookInfo.mScaleNotenums = rsp.percentIdeaList.size();
        // For example, 3 highlights and 2 page ideas give a total of 5.
        bookInfo.mTotalNoteNum = bookInfo.mNotenums + bookInfo.mScaleNotenums;
        resInfo = rsp;
        mView.updateNotes(rsp);
    }

    /** Deletes the note from the book (the list's row slides out as it goes). */
    public void deleteNote(LocalIdeaBean note) {
        // There is one key per deleted note. A note of neither type leaves the list empty, but
        // notifyChange and the animation still happen.
        ArrayList<String> keys = new ArrayList<>();
        if (note instanceof BookHighLight) {
            DBAdapter.getInstance().deleteHighLight(((BookHighLight) note).id);
            // A highlight's key is made from the book's key and the note's start and end
            // positions. A page idea uses its own unique as the key.
            keys.add(HighLightKeyUtil.getKey(bookInfo.mUnique, note.positionS, note.positionE));
            if (resInfo != null) {
                // resInfo is null after release, so this guard lets a late delete skip the
                // in-memory list.
                resInfo.highLightList.remove(note);
            }
        } else if (note instanceof PercentIdeaBean) {
            PercentIdeaDao.getInstance().delete((PercentIdeaBean) note);
            keys.add(note.unique);
            if (resInfo != null) {
                resInfo.percentIdeaList.remove(note);
            }
        }
        // The sync hears of the keys only after the rows are gone from local storage. The row
        // slides out last.
        NoteSyncManager.getInstance().notifyChange(2, bookInfo.mUnique, keys);
        mView.animateRemove(note);
    }

    /** Told once when the list closes (the reader that opened it redraws its highlights). */
    public void setOnReleaseListener(Runnable listener) {
        mOnRelease = listener;
    }

    /** The list closes: its notes are let go, and the one who opened it hears of it. */
    public void release() {
        resInfo = null;
        // The listener is cleared before it runs, so it fires at most once per
        // setOnReleaseListener, even if release is called again.
        Runnable listener = mOnRelease;
        mOnRelease = null;
        if (listener != null) {
            listener.run();
        }
    }
}
