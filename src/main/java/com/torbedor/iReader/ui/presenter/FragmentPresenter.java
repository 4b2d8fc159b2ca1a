package com.torbedor.iReader.ui.presenter;

import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.torbedor.iReader.ui.fragment.base.BaseFragment;

/**
 * A screen's logic, bound to its fragment (mView) and called from the fragment's lifecycle.
 */
public class FragmentPresenter<V extends BaseFragment> {

    protected V mView;

    public FragmentPresenter(V view) {
        mView = view;
    }

    public V getView() {
        return mView;
    }

    /** True while the fragment is added to an activity and has its view. */
    public boolean isViewAttached() {
        // False before the view exists and after onDestroyView. Async callbacks check this before
        // touching the view.
        return mView != null && mView.isAdded() && mView.getView() != null;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroyView() {
    }

    public void onDestroy() {
    }

    /**
     * false means the message was not handled here.
     */
    public boolean handleMessage(Message msg) {
        return false;
    }

    // ---- the bookshelf ----

    public void onSaveInstanceState(Bundle outState) {
    }
}
