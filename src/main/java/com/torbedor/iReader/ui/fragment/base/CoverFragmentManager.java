package com.torbedor.iReader.ui.fragment.base;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.vellelor.iReader.shiguang.R;

import java.util.ArrayList;

/**
 * The screens of an activity that cover one another: startFragment puts a fragment on top of the
 * activity's content (and of the fragment below, which is hidden), finishing it uncovers the one
 * below and hands it the result. Finishing the last one finishes the activity when it has no
 * content of its own.
 */
public class CoverFragmentManager {

    private final FragmentActivity mActivity;
    private final ArrayList<BaseFragment> mStack = new ArrayList<>();
    /**
     * Parallel to mStack, index for index; -1 means the opener wants no result.
     */
    private final ArrayList<Integer> mRequestCodes = new ArrayList<>();
    private FrameLayout mContainer;
    private boolean mStatusBarClosed;

    public CoverFragmentManager(FragmentActivity activity) {
        mActivity = activity;
    }

    private FragmentManager fm() {
        return mActivity.getSupportFragmentManager();
    }

    /**
     * The layout's own container is used when it has one. Otherwise a full-size one is added over
     * android.R.id.content, so the fragments cover the activity's views.
     */
    private int containerId() {
        if (mContainer == null) {
            mContainer = (FrameLayout) mActivity.findViewById(R.id.cover_fragment_container);
        }
        if (mContainer == null) {
            ViewGroup content = (ViewGroup) mActivity.findViewById(android.R.id.content);
            mContainer = new FrameLayout(mActivity);
            mContainer.setId(R.id.cover_fragment_container);
            content.addView(mContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return R.id.cover_fragment_container;
    }

    public void startFragment(BaseFragment fragment) {
        startFragmentForResult(fragment, -1);
    }

    public void startFragmentForResult(BaseFragment fragment, int requestCode) {
        if (mActivity.isFinishing()) {
            return;
        }
        int id = containerId();
        // This has to be read before the push, or it would return the new fragment itself.
        BaseFragment below = getTopFragment();
        FragmentTransaction t = fm().beginTransaction();
        // Only an enter animation is set; 0 leaves the hidden fragment without one.
        t.setCustomAnimations(fragment.onCreateAnimation(true), 0);
        t.add(id, fragment);
        if (below != null) {
            t.hide(below);
        }
        mStack.add(fragment);
        mRequestCodes.add(requestCode);
        commit(t);
    }

    public BaseFragment getTopFragment() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
    }

    public int getFragmentCount() {
        return mStack.size();
    }

    public boolean contains(BaseFragment fragment) {
        return mStack.contains(fragment);
    }

    /** Back goes to the top fragment first; false when there is none. */
    public boolean onBackPress() {
        BaseFragment top = getTopFragment();
        if (top == null) {
            return false;
        }
        if (!top.onBackPress()) {
            finishFragmentWithAnimation(top);
        }
        return true;
    }

    public void finishFragmentWithAnimation(BaseFragment fragment) {
        int index = mStack.indexOf(fragment);
        if (index < 0) {
            return;
        }
        // Only finishing the top one uncovers another. A fragment finished from the middle shows
        // nothing and passes no result.
        boolean wasTop = index == mStack.size() - 1;
        int requestCode = mRequestCodes.get(index);
        mStack.remove(index);
        mRequestCodes.remove(index);
        BaseFragment below = wasTop ? getTopFragment() : null;
        FragmentTransaction t = fm().beginTransaction();
        t.setCustomAnimations(0, fragment.onCreateAnimation(false));
        t.remove(fragment);
        if (below != null) {
            t.show(below);
        }
        commit(t);
        // Sent after the commit, so the receiver is already shown. startFragment's -1 never gets a
        // result.
        if (below != null && requestCode >= 0) {
            below.onFragmentResult(requestCode, fragment.getResultCode(), fragment.getResultData());
        }
        // The stack is empty and the container is the content's only child, so the activity has
        // nothing left to show.
        if (mStack.isEmpty() && mContainer != null && mContainer.getParent() != null
                && ((ViewGroup) mContainer.getParent()).getChildCount() == 1) {
            mActivity.finish();
        }
    }

    /** Whether the status bar is hidden while the covering screens show. */
    public void setStatusBarMode(boolean closed) {
        mStatusBarClosed = closed;
        int flag = android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;
        if (closed) {
            mActivity.getWindow().addFlags(flag);
        } else {
            mActivity.getWindow().clearFlags(flag);
        }
    }

    public boolean isStatusBarClosed() {
        return mStatusBarClosed;
    }

    /** At once, or after the transaction that is running now (a start from a lifecycle call). */
    private static void commit(FragmentTransaction t) {
        // commitNow throws IllegalStateException while another transaction is executing. The
        // fallback queues this one to run after it.
        try {
            t.commitNowAllowingStateLoss();
        } catch (IllegalStateException e) {
            t.commitAllowingStateLoss();
        }
    }
}
