/*
 * Mirrors WifiSendManager's upload list on the page. The full list is shown when the view is
 * created, and after that an item broadcast updates one row while a data-changed broadcast redraws
 * the whole list. The receiver is active from onViewCreated to onDestroyView. Clearing the list
 * and resending failed files are passed straight to the manager.
 */
package com.torbedor.iReader.ui.presenter;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.idea.ActionObservable;
import com.torbedor.iReader.local.fileindex.FileIndexItem;
import com.torbedor.iReader.ui.fragment.WifiSendlistFragment;

import java.util.ArrayList;
import java.util.List;

import wifisend.WifiSendManager;

/** The WiFi upload list: the files given to send, each with its progress and status as they change. */
public class WifiSendlistPresenter extends FragmentPresenter<WifiSendlistFragment> {

    private final ActionObservable.ActionReceiver mReceiver = new ActionObservable.ActionReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isViewAttached()) {
                return;
            }
            // The list is read again on every broadcast, so the index below refers to the
            // manager's current list.
            List<FileIndexItem> list = WifiSendManager.getInstance().getUploadList();
            if ("ACTION_WIFI_SENDING".equals(intent.getAction())) {
                // A missing extra (-1) or an index outside the list is ignored.
                int index = intent.getIntExtra("index", -1);
                if (index >= 0 && index < list.size()) {
                    FileIndexItem item = list.get(index);
                    // A file still sending only gets its progress redrawn; any other status
                    // redraws the row's status.
                    if (item.mUploadStatus == FileIndexItem.UPLOAD_SENDING) {
                        getView().updateProgress(item);
                    } else {
                        getView().updateStatus(item);
                    }
                }
            } else {
                // With this filter, any other action is the data-changed one, which reloads the
                // whole list.
                getView().showItems(list);
            }
        }
    };

    public WifiSendlistPresenter(WifiSendlistFragment view) {
        super(view);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        IntentFilter filter = new IntentFilter("ACTION_WIFI_SENDING");
        filter.addAction("ACTION_WIFI_SENDING_DATACHANGED");
        ActionManager.registerBroadcastReceiver(mReceiver, filter);
        // Initial fill, since the broadcasts report only changes.
        getView().showItems(WifiSendManager.getInstance().getUploadList());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ActionManager.unregisterBroadcastReceiver(mReceiver);
    }

    public void clearUploadList() {
        WifiSendManager.getInstance().clearUploadList();
    }

    /** Sends again the files whose upload failed. */
    public void confirmSync() {
        // Collects only the failed items into a new list for the manager.
        ArrayList<FileIndexItem> failed = new ArrayList<>();
        for (FileIndexItem item : WifiSendManager.getInstance().getUploadList()) {
            if (item.mUploadStatus == FileIndexItem.UPLOAD_FAIL) {
                failed.add(item);
            }
        }
        // Nothing is sent when no file failed; the true flag is passed to uploadFiles as it is.
        if (!failed.isEmpty()) {
            WifiSendManager.getInstance().uploadFiles(failed, true);
        }
    }
}
