/*
 * Registers a download-change receiver for the presenter's lifetime and passes each changed file's
 * download record to the skin detail page.
 */
package com.torbedor.iReader.ui.presenter;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.idea.ActionObservable;
import com.torbedor.iReader.ui.fragment.ThemeDetailFragment;

/** The skin detail's logic: hands the skin download's changes to the page. */
public class ThemeDetailPresenter extends FragmentPresenter<ThemeDetailFragment> {

    private final ActionObservable.ActionReceiver mDownloadReceiver = new ActionObservable.ActionReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast names a file path, and its record is looked up in FileDownloadManager;
            // no record, or no attached view, means no update.
            FileDownloadInfor infor = FileDownloadManager.getInstance()
                    .getProperty(intent.getStringExtra(FileDownloadManager.EXTRA_FILE_PATH));
            if (infor != null && isViewAttached()) {
                getView().onDownloadInfoChanged(infor);
            }
        }
    };

    public ThemeDetailPresenter(ThemeDetailFragment view) {
        super(view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the presenter's whole life rather than the view's, so the receiver checks
        // isViewAttached before updating.
        ActionManager.registerBroadcastReceiver(mDownloadReceiver, new IntentFilter(FileDownloadManager.ACTION_DOWNLOAD_CHANGED));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ActionManager.unregisterBroadcastReceiver(mDownloadReceiver);
    }
}
