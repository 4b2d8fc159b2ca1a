/*
 * A folder page's grid. It keeps the folder's name, reports that name to a FolderNotifyListener on
 * request, and takes its dismiss listener through the parent's setter.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;

import shelflistener.FolderNotifyListener;

/** The grid of an open folder's books; one page of the folder pager. */
public class ViewGridFolder extends ViewGridBookShelf {
    private String mClassName;
    private FolderNotifyListener mFolderListener;

    public ViewGridFolder(Context context, String className) {
        super(context);
        mClassName = className;
    }

    public String getClassName() {
        return mClassName;
    }

    /**
     * Only notifyFolder uses the new name; the cells already shown stay those of the old folder.
     */
    public void setmClassName(String className) {
        mClassName = className;
    }

    /**
     * An overload, not an override: the parent's ShelfNotifyListener is kept separately and still
     * serves notifyShelf.
     */
    public void setiNotifyListener(FolderNotifyListener listener) {
        mFolderListener = listener;
    }

    /** Asks the shelf to open (reload) this grid's folder. */
    public void notifyFolder() {
        if (mFolderListener != null) {
            mFolderListener.onFolderOpen(mClassName);
        }
    }

    public void setIDismissFolderLitener(IDismissFolderListener listener) {
        setIGridFolderDismissListener(listener);
    }

    public void setEditMode(boolean editMode) {
        // Redrawing the cells makes each BookImageView bind again with ShelfManager's current
        // mode.
        if (getAdapter() instanceof ShelfAdapter) {
            ((ShelfAdapter) getAdapter()).notifyDataSetChanged();
        }
    }
}
