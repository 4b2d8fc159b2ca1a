/*
 * Shows an animated LoadingLayout that fills the fragment and starts as soon as its view is
 * created.
 */
package com.vellelor.iReader.ui.activity.SelectBook;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.iReader.shiguang.R;
import com.torbedor.iReader.ui.animation.LoadingLayout;

public class SelectLoadingFragment extends Fragment {

    private LoadingLayout loadingLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        loadingLayout = new LoadingLayout(getContext());
        loadingLayout.setBackgroundColor(getResources().getColor(R.color.color_fffcfcfc));
        loadingLayout.start();
        return loadingLayout;
    }

    /**
     * loadingLayout exists only after onCreateView, so this must be called once the view has been
     * created.
     */
    public void stopLoading() {
        loadingLayout.stop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
