package com.torbedor.iReader.ui.presenter;

import android.os.Bundle;
import android.view.View;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.plugin.dync.PluginLauncher;
import com.torbedor.iReader.ui.fragment.LoadPluginFragment;
import com.vellelor.iReader.shiguang.R;

/**
 * Loads the plug-in that holds the page of the "url" argument. This app has no plug-in code to
 * run, so a page can come only from an installed plug-in's files; when they are missing the
 * screen says so and offers a retry.
 */
public class LoadPluginPresenter extends FragmentPresenter<LoadPluginFragment> {

    public static final String ACTION_LOAD = "load";

    private String mPluginId;

    public LoadPluginPresenter(LoadPluginFragment view) {
        super(view);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = mView.getArguments();
        mPluginId = PluginLauncher.getPluginId(args == null ? null : args.getString("url"));
        retry(ACTION_LOAD);
    }

    public String getPluginId() {
        return mPluginId;
    }

    public void retry(String action) {
        mView.showProgress(APP.getString(R.string.plugin_loading));
        if (mPluginId == null || !PluginUtil.isInstalled(mPluginId)) {
            mView.showProgress(String.format(APP.getString(R.string.plugin_not_found), mPluginId == null ? "" : mPluginId));
        } else {
            mView.showProgress(String.format(APP.getString(R.string.plugin_load_fail), mPluginId));
        }
        mView.showError(action);
    }
}
