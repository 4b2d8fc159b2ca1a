package com.vellelor.iReader.ui.activity.SelectBook;

import android.app.Activity;

import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

/** The first selection page's logic: skipping or selecting ends the selection (message 180 of the activity). */
public class SelectBookFreePresenter extends FragmentPresenter<SelectBookFreeFragment> {

    public SelectBookFreePresenter(SelectBookFreeFragment view) {
        super(view);
    }

    /**
     * getActivity is null once the fragment is detached. The instanceof check then fails and no
     * message is sent.
     */
    public void onSkip() {
        Activity activity = getView().getActivity();
        if (activity instanceof ActivityBase && !activity.isFinishing()) {
            ((ActivityBase) activity).getHandler().sendEmptyMessage(180);
        }
    }
}
