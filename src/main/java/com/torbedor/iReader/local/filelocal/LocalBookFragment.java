/*
 * Lists the folders and supported book files under external storage, lets the user walk down into
 * folders and back up, and in WiFi mode lets them tick files and hand them to the presenter for
 * upload. The listing starts when setSupportedTypes is called. That call needs onCreateView to
 * have run, since it lists mDir and fills the views set up there. Ticked files live in mSelected
 * across folder changes and drive both the check boxes and the send button. The presenter reports
 * back through updateSendList, updateSendProgress and the two dialog methods.
 */
package com.torbedor.iReader.local.filelocal;

import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.local.fileindex.FileIndexItem;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.LocalBookWifiPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.vellelor.iReader.shiguang.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The file folder: the phone's folders and the book files in them of the supported types. Opened
 * with IS_FROM_WIFISENDBOOK and WIFI_SERVER_URL, it sends the chosen files to that WiFi receiver
 * and opens the upload list.
 */
public class LocalBookFragment extends BaseFragment<LocalBookWifiPresenter> {

    public static final String IS_FROM_WIFISENDBOOK = "IS_FROM_WIFISENDBOOK";
    public static final String WIFI_SERVER_URL = "WIFI_SERVER_URL";
    /** Sort types (getSortType): by name, by time, by size. */
    public static final int SORT_NAME = 0;
    public static final int SORT_TIME = 1;
    public static final int SORT_SIZE = 2;

    /**
     * The top the user can reach: back at this folder closes the screen, and the path bar shows
     * every folder relative to it.
     */
    private File mRoot;
    private File mDir;
    /**
     * Lower-case extensions, null until setSupportedTypes; while null, showDir lists folders only.
     */
    private Set<String> mTypes;
    private final ArrayList<File> mEntries = new ArrayList<>();
    /**
     * Chosen files, matched by absolute path, so a choice survives leaving and re-entering its
     * folder; isSelected and toggle scan the list in order.
     */
    private final ArrayList<FileIndexItem> mSelected = new ArrayList<>();
    private RecyclerView mListView;
    private TextView mPathView;
    private TextView mSendView;
    private TextView mProgressView;

    public static LocalBookFragment newInstance(Bundle args) {
        LocalBookFragment fragment = new LocalBookFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public LocalBookFragment() {
        // The presenter is set here so it already exists when onCreateView and assembleToolbar ask
        // it for isWifiMode.
        setPresenter(new LocalBookWifiPresenter(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.local_book_fragment, container, false);
        mPathView = (TextView) root.findViewById(R.id.local_book_path);
        mProgressView = (TextView) root.findViewById(R.id.local_book_progress);
        mSendView = (TextView) root.findViewById(R.id.local_book_send);
        mListView = (RecyclerView) root.findViewById(R.id.local_book_list);
        mListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mListView.setAdapter(new Adapter());
        mSendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mSelected.isEmpty() && mPresenter.isWifiMode()) {
                    // A copy is handed over, so the presenter's list stays unchanged if the user
                    // ticks more files meanwhile.
                    mPresenter.uploadFiles(new ArrayList<>(mSelected), false);
                }
            }
        });
        View uploadList = root.findViewById(R.id.local_book_upload_list);
        uploadList.setVisibility(mPresenter.isWifiMode() ? View.VISIBLE : View.GONE);
        uploadList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.openUploadList();
            }
        });
        mSendView.setVisibility(mPresenter.isWifiMode() ? View.VISIBLE : View.GONE);
        // Only the start folder is set here; nothing is listed until setSupportedTypes calls
        // showDir.
        mRoot = Environment.getExternalStorageDirectory();
        mDir = mRoot;
        return root;
    }

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(mPresenter.isWifiMode() ? R.string.local_book_wifi_title : R.string.local_book_title);
    }

    /** The file types to list (their extensions); until they are known the folder shows no files. */
    public void setSupportedTypes(String[] types) {
        mTypes = new HashSet<>();
        for (String t : types) {
            mTypes.add(t.toLowerCase());
        }
        showDir(mDir);
    }

    private void showDir(File dir) {
        mDir = dir;
        mEntries.clear();
        // listFiles gives null for an unreadable folder or an I/O error; that case is treated as
        // an empty folder below.
        File[] files = dir.listFiles();
        ArrayList<File> dirs = new ArrayList<>();
        ArrayList<File> books = new ArrayList<>();
        for (File f : files == null ? new File[0] : files) {
            if (f.isHidden()) {
                continue;
            }
            if (f.isDirectory()) {
                dirs.add(f);
            } else if (mTypes != null && mTypes.contains(new FileIndexItem(f).getType())) {
                books.add(f);
            }
        }
        // Folders are always ordered by name; only files follow the presenter's sort type, with
        // name as the default.
        Comparator<File> order = comparator(mPresenter.getSortType(SORT_NAME));
        Collections.sort(dirs, comparator(SORT_NAME));
        Collections.sort(books, order);
        mEntries.addAll(dirs);
        mEntries.addAll(books);
        // The relative path is cut from the absolute one: root "/storage/emulated/0" and folder
        // "/storage/emulated/0/Books" show "/Books".
        mPathView.setText(dir.equals(mRoot) ? "/" : dir.getAbsolutePath().substring(mRoot.getAbsolutePath().length()));
        mListView.getAdapter().notifyDataSetChanged();
        updateSendButton();
    }

    /**
     * Time and size put newest and largest first; name is ascending and ignores case.
     */
    private static Comparator<File> comparator(final int sortType) {
        return new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                if (sortType == SORT_TIME) {
                    return Long.compare(b.lastModified(), a.lastModified());
                } else if (sortType == SORT_SIZE) {
                    return Long.compare(b.length(), a.length());
                }
                return a.getName().compareToIgnoreCase(b.getName());
            }
        };
    }

    private boolean isSelected(File f) {
        for (FileIndexItem item : mSelected) {
            if (item.mFilePath.equals(f.getAbsolutePath())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds a new FileIndexItem, which reads the file's size at this moment, or removes the one
     * already held for the same path.
     */
    private void toggle(File f) {
        for (int i = 0; i < mSelected.size(); i++) {
            if (mSelected.get(i).mFilePath.equals(f.getAbsolutePath())) {
                mSelected.remove(i);
                updateSendButton();
                return;
            }
        }
        mSelected.add(new FileIndexItem(f));
        updateSendButton();
    }

    private void updateSendButton() {
        mSendView.setText(getString(R.string.local_book_send, mSelected.size()));
        mSendView.setEnabled(!mSelected.isEmpty());
    }

    /** The send list changed: a null list means what was chosen has been handed over, so the choice is cleared. */
    public void updateSendList(List list) {
        // A non-null list leaves the choice as it is.
        if (list == null) {
            mSelected.clear();
            mListView.getAdapter().notifyDataSetChanged();
            updateSendButton();
        }
    }

    /** How far the sending is: files handled of all, and how many failed. */
    public void updateSendProgress(int current, int total, int error) {
        mProgressView.setVisibility(View.VISIBLE);
        mProgressView.setText(getString(R.string.local_book_send_progress, current, total, error));
    }

    public void showTipDialog(String message) {
        APP.showDialog_OK(getString(R.string.ask_tital), message, null, null);
    }

    /** Some chosen files were sent already: sends them all again on OK, else only the others. */
    public void showDumpEpubDialog(String message, final ArrayList<FileIndexItem> list, final ArrayList<FileIndexItem> dumpList) {
        // The dialog text is the message followed by one file name per line for each file already
        // sent.
        StringBuilder names = new StringBuilder(message);
        for (FileIndexItem item : dumpList) {
            names.append('\n').append(item.mFileName);
        }
        APP.showDialog(getString(R.string.ask_tital), names.toString(), R.array.alert_btn_d, new IDefaultFooterListener() {
            @Override
            public void onEvent(int eventType, Object data) {
                ArrayList<FileIndexItem> send = new ArrayList<>(list);
                // On any event other than 11, the already-sent files are dropped. FileIndexItem
                // doesn't override equals, so removeAll takes out only the very objects that are
                // in dumpList. If nothing is left, nothing is sent.
                if (eventType != 11) {
                    send.removeAll(dumpList);
                }
                if (!send.isEmpty()) {
                    mPresenter.uploadFiles(send, true);
                }
            }
        }, null);
    }

    public void finishWithoutAnimation() {
        finish();
    }

    @Override
    public boolean onBackPress() {
        // Back climbs one folder at a time until the root, then asks the presenter to broadcast
        // close; either way the press is reported as handled.
        if (mDir != null && !mDir.equals(mRoot)) {
            showDir(mDir.getParentFile());
            return true;
        }
        mPresenter.broadcastClose();
        return true;
    }

    private class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // An empty anonymous subclass, since RecyclerView.ViewHolder is abstract; views are
            // looked up by id on each bind.
            return new RecyclerView.ViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.local_book_item, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final File f = mEntries.get(position);
            ((TextView) holder.itemView.findViewById(R.id.local_book_name)).setText(f.getName());
            ((TextView) holder.itemView.findViewById(R.id.local_book_info)).setText(f.isDirectory()
                    ? getString(R.string.local_book_folder) : Util.getFileSizeFormatStr(f.length()));
            CheckBox check = (CheckBox) holder.itemView.findViewById(R.id.local_book_check);
            // Check boxes appear only for files and only in WiFi mode.
            check.setVisibility(f.isDirectory() || !mPresenter.isWifiMode() ? View.GONE : View.VISIBLE);
            check.setChecked(isSelected(f));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (f.isDirectory()) {
                        showDir(f);
                    } else if (mPresenter.isWifiMode()) {
                        toggle(f);
                        // The whole list is redrawn so the tapped row's check box shows the new
                        // state.
                        notifyDataSetChanged();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mEntries.size();
        }
    }
}
