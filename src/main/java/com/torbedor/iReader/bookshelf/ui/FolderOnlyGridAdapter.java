package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torbedor.iReader.tools.Util;
import com.vellelor.iReader.shiguang.R;

import java.util.ArrayList;

/**
 * The places the selected books can move to: first a new folder, then (hasNoGroup) back onto the
 * shelf out of their folders, then the folders of the cursor (shelfitem rows, column shelfItemClass).
 */
public class FolderOnlyGridAdapter extends BaseAdapter {
    private final Context mContext;
    private final ArrayList<String> mFolders = new ArrayList<>();
    private final boolean mHasNoGroup;

    public FolderOnlyGridAdapter(Context context, ViewGridMoveToFolder grid, Cursor cursor, boolean hasNoGroup) {
        mContext = context;
        mHasNoGroup = hasNoGroup;
        // Throws if the cursor has no shelfItemClass column.
        int column = cursor.getColumnIndexOrThrow("shelfItemClass");
        // moveToNext reads on from the cursor's current place, so a fresh cursor yields every row.
        while (cursor.moveToNext()) {
            mFolders.add(cursor.getString(column));
        }
        // The adapter closes the cursor; the caller must not use it afterwards.
        cursor.close();
    }

    public boolean isNewFolder(int position) {
        return position == 0;
    }

    public boolean isNoGroup(int position) {
        return mHasNoGroup && position == 1;
    }

    @Override
    public int getCount() {
        // With hasNoGroup and folders A and B there are 4 positions: 0 new folder, 1 out of
        // folders, 2 A, 3 B.
        return 1 + (mHasNoGroup ? 1 : 0) + mFolders.size();
    }

    /** The folder's name; null for the new folder; the shelf's own class for "out of the folders". */
    @Override
    public String getItem(int position) {
        if (isNewFolder(position)) {
            return null;
        }
        if (isNoGroup(position)) {
            return com.torbedor.iReader.DB.DBAdapter.CLASS_SHELF;
        }
        // Skips the new-folder slot and, when present, the no-group slot: in the example above
        // position 2 maps to index 0.
        return mFolders.get(position - 1 - (mHasNoGroup ? 1 : 0));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view keeps its old settings, so every one is set again below.
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(mContext);
        int pad = Util.dipToPixel(mContext, 12);
        view.setPadding(pad, pad, pad, pad);
        view.setGravity(Gravity.CENTER);
        view.setSingleLine(true);
        view.setBackgroundResource(R.drawable.bookshelf_folder_bg);
        if (isNewFolder(position)) {
            view.setText(R.string.bookshelf_new_folder);
        } else if (isNoGroup(position)) {
            view.setText(R.string.bookshelf__general__without_category);
        } else {
            view.setText(getItem(position));
        }
        return view;
    }
}
