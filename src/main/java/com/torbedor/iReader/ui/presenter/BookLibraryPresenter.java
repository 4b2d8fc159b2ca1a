/*
 * Keeps the book-library fragment's channel list in step with account switches and handles two
 * fragment messages. onCreate registers the presenter as an account listener and onDestroy removes
 * it. A switch away from an existing user resets and reloads the channel manager and raises a
 * flag. The next onResume, or the first one, then pushes the "channel_my" list and the current
 * index to the view. Page start and end are reported to TDHelper under "BookStorePageName" on
 * resume and pause.
 */
package com.torbedor.iReader.ui.presenter;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.adThird.TDHelper;
import com.torbedor.iReader.bookLibrary.model.ChannelListManager;
import com.torbedor.iReader.ui.fragment.BookLibraryFragment;

import java.util.ArrayList;

public class BookLibraryPresenter extends FragmentPresenter<BookLibraryFragment> implements IAccountChangeCallback {
    /**
     * Set by onAfterAccountChange and cleared by onResume once the view has been given the
     * reloaded channels.
     */
    private boolean isAccountChanged;
    /**
     * False until the first onResume, so that first resume always pushes channels to the view.
     */
    private boolean isLoaded;

    public BookLibraryPresenter(BookLibraryFragment view) {
        super(view);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Account.getInstance().addAccountListener(this);
    }

    @Override
    public boolean onBeforeAccountChange(String oldUserName, String newUserName) {
        return false;
    }

    @Override
    public boolean onAfterAccountChange(String oldUser, String newUser) {
        if (!TextUtils.isEmpty(oldUser)) {//仅登录时不清除频道
            ChannelListManager.getInstance().reset();
            // The null is cast so the String overload of loadChannels is chosen; the view is not
            // updated here but on the next onResume.
            ChannelListManager.getInstance().loadChannels((String) null);
            isAccountChanged = true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Either flag is enough; both are settled in the same block, so later resumes skip the
        // update until another account change.
        if (isAccountChanged || !isLoaded) {
            getView().updateChannels((ArrayList) ChannelListManager.getInstance().getChannelMap().get("channel_my"),
                    ChannelListManager.getInstance().getCurrentIndex(), true);
            isAccountChanged = false;
            isLoaded = true;
        }
        TDHelper.onPageStart(getView().getActivity(), "BookStorePageName");
    }

    @Override
    public void onPause() {
        super.onPause();
        TDHelper.onPageEnd(getView().getActivity(), "BookStorePageName");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Account.getInstance().removeAccountListener(this);
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean handle = true;
        switch (msg.what) {
            case 910030:
                //返回到顶部
                if (isViewAttached()) {
                    getView().scrollToTop();
                }
                break;
            // Pushes the same channel data as onResume but leaves both flags unchanged.
            case 910041:
                if (isViewAttached()) {
                    getView().updateChannels((ArrayList) ChannelListManager.getInstance().getChannelMap().get("channel_my"),
                            ChannelListManager.getInstance().getCurrentIndex(), true);
                }
                break;
            default:
                handle = false;
                break;
        }
        // Codes not matched above fall through to the superclass, whose result is returned.
        if (!handle) {
            handle = super.handleMessage(msg);
        }
        return handle;
    }
}
