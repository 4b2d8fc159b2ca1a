package com.torbedor.iReader.message.adapter;

import android.support.v7.widget.RecyclerView;

import com.torbedor.iReader.message.data.MsgItemData;

import java.util.List;

/** The rows of one kind of message list, over the presenter's messages; MessageAdapter wraps it with a header and footer. */
public abstract class MessageAdapterFactory extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected final List<MsgItemData> mData;

    protected MessageAdapterFactory(List<MsgItemData> data) {
        // Keeps the caller's list itself, so changes to it show here after a notify call.
        mData = data;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return mData == null ? 0 : mData.size();
    }
}
