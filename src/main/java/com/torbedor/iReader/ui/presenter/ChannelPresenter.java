package com.torbedor.iReader.ui.presenter;

import com.torbedor.iReader.ui.fragment.ChannelManagerFragment;

/** The channel manager's presenter: the page keeps its lists and saves them itself. */
public class ChannelPresenter extends FragmentPresenter<ChannelManagerFragment> {
    /**
     * No logic of its own; the fragment handles its lists.
     */
    public ChannelPresenter(ChannelManagerFragment view) {
        super(view);
    }
}
