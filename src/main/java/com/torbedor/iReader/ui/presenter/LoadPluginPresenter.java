/*
 * Resolves a plug-in id from the fragment's "url" argument and keeps the page on a progress text
 * until the plug-in shows as installed or the attempt fails. onViewCreated registers for
 * download-change broadcasts and runs retry, and onDestroy unregisters that receiver. Both retry
 * and the receiver send a running download to showDownload, which closes the page on success and
 * shows the error view on failure. Without a download, retry shows a not-found or load-fail text
 * together with the error view.
 */
package com.torbedor.iReader.ui.presenter;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.core.download.DOWNLOAD_INFO;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadInfor;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.idea.ActionObservable;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.plugin.dync.PluginLauncher;
import com.torbedor.iReader.ui.fragment.LoadPluginFragment;
import com.vellelor.iReader.shiguang.R;

/**
 * Loads the plug-in that holds the page of the "url" argument. This app has no plug-in code to
 * run, so a page can come only from an installed plug-in's files; when they are missing the
 * screen says so and offers a retry. A plug-in whose package is being downloaded (an install or
 * update, FileDownloadManager.downloadPlugin) shows the download's progress, and the page closes
 * once the plug-in is installed.
 */
public class LoadPluginPresenter extends FragmentPresenter<LoadPluginFragment> {

    /**
     * Passed to showError both on the first load and when a download fails, so the error view's
     * retry runs the same path as opening the page.
     */
    public static final String ACTION_LOAD = "load";

    private String mPluginId;

    /**
     * Every ACTION_DOWNLOAD_CHANGED broadcast arrives here, and it is acted on only when its
     * EXTRA_FILE_PATH equals this plug-in's download path and the fragment still has its view.
     */
    private final ActionObservable.ActionReceiver mDownloadReceiver = new ActionObservable.ActionReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FileDownloadInfor infor = getDownload();
            if (infor != null && infor.mDownload_INFO.filePathName.equals(intent.getStringExtra(FileDownloadManager.EXTRA_FILE_PATH))
                    && isViewAttached()) {
                showDownload(infor.mDownload_INFO);
            }
        }
    };

    public LoadPluginPresenter(LoadPluginFragment view) {
        super(view);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = mView.getArguments();
        // A missing argument bundle gives a null url, and mPluginId may be null; retry and
        // getDownload check for that before using it.
        mPluginId = PluginLauncher.getPluginId(args == null ? null : args.getString("url"));
        // The receiver is registered before the first retry, so a change during that check is not
        // lost.
        ActionManager.registerBroadcastReceiver(mDownloadReceiver, new IntentFilter(FileDownloadManager.ACTION_DOWNLOAD_CHANGED));
        retry(ACTION_LOAD);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ActionManager.unregisterBroadcastReceiver(mDownloadReceiver);
    }

    public String getPluginId() {
        return mPluginId;
    }

    /**
     * A download is checked first: a failed one is started again through downloadPlugin, and the
     * download's state is shown. Without a download, a null or uninstalled id gives the not-found
     * text, and an installed one gives the load-fail text.
     */
    public void retry(String action) {
        mView.showProgress(APP.getString(R.string.plugin_loading));
        FileDownloadInfor download = getDownload();
        if (download != null) {
            if (download.mDownload_INFO.downloadStatus == DOWNLOAD_INFO.STATUS_FAIL) {
                FileDownloadManager.getInstance().downloadPlugin(mPluginId);
            }
            showDownload(download.mDownload_INFO);
            return;
        }
        if (mPluginId == null || !PluginUtil.isInstalled(mPluginId)) {
            // A null id is formatted as an empty string so the text still shows.
            mView.showProgress(String.format(APP.getString(R.string.plugin_not_found), mPluginId == null ? "" : mPluginId));
        } else {
            mView.showProgress(String.format(APP.getString(R.string.plugin_load_fail), mPluginId));
        }
        mView.showError(action);
    }

    /** The download of the plug-in's package, when one was started. */
    private FileDownloadInfor getDownload() {
        // getTask is checked before getProperty, and both are keyed by the same full download path
        // of the id.
        if (mPluginId == null || FileDownloadManager.getInstance().getTask(FileDownloadConfig.getDownloadFullPath(mPluginId)) == null) {
            return null;
        }
        return FileDownloadManager.getInstance().getProperty(FileDownloadConfig.getDownloadFullPath(mPluginId));
    }

    private void showDownload(DOWNLOAD_INFO info) {
        // Finished counts only when the plug-in is also installed; a finished download that is not
        // installed yet falls through to the progress text.
        if (info.downloadStatus == DOWNLOAD_INFO.STATUS_FINISH && PluginUtil.isInstalled(mPluginId)) {
            APP.showToast(String.format(APP.getString(R.string.plugin_installed), mPluginId));
            mView.finish();
        } else if (info.downloadStatus == DOWNLOAD_INFO.STATUS_FAIL) {
            mView.showProgress(String.format(APP.getString(R.string.plugin_not_found), mPluginId));
            mView.showError(ACTION_LOAD);
        } else {
            // The progress is multiplied by 100 and truncated, so 0.456 shows as "45%" after the
            // loading text.
            mView.showProgress(APP.getString(R.string.plugin_loading) + (int) (info.getDownloadProgress() * 100) + "%");
        }
    }
}
