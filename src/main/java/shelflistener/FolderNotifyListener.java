/*
 * Callback told a class name when a folder is opened.
 */
package shelflistener;

public interface FolderNotifyListener {
    void onFolderOpen(String className);
}
