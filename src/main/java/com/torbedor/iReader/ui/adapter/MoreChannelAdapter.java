/*
 * Shows channel names in channel item views backed by the list passed in. removeChannel and
 * addChannel change that same list, so its owner sees every change. Neither call notifies the
 * adapter; the caller must call notifyDataSetChanged itself. bind resets the marks and offsets of
 * each row, and a subclass can override it to add its own state.
 */
package com.torbedor.iReader.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torbedor.iReader.bookLibrary.model.Channel;
import com.vellelor.iReader.shiguang.R;

import java.util.List;

/** The channel manager's "more channels": the list is the channel list itself, changed in place. */
public class MoreChannelAdapter extends BaseAdapter {

    /**
     * The caller's own list object, which subclasses also reorder directly.
     */
    protected final List<Channel> mChannels;

    public MoreChannelAdapter(List<Channel> channels) {
        mChannels = channels;
    }

    public Channel getChannel(int position) {
        return mChannels.get(position);
    }

    public void removeChannel(int position) {
        mChannels.remove(position);
    }

    public void addChannel(Channel channel) {
        mChannels.add(channel);
    }

    @Override
    public int getCount() {
        return mChannels == null ? 0 : mChannels.size();
    }

    @Override
    public Object getItem(int position) {
        return mChannels.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id changes whenever a channel before it is removed or moved.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused, so bind has to reset every mark and offset the row may still
        // carry.
        View view = convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(R.layout.booklibrary_channel_item, parent, false);
        TextView name = (TextView) view.findViewById(R.id.tv_channel);
        name.setText(getChannel(position).name);
        bind(view, name, position);
        return view;
    }

    protected void bind(View view, TextView name, int position) {
        name.setTextColor(view.getResources().getColor(R.color.color_common_text_primary));
        view.findViewById(R.id.iv_editing).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.iv_tag).setVisibility(View.INVISIBLE);
        // Clears any offset left on a recycled view so that each row starts at its place.
        view.setTranslationX(0);
        view.setTranslationY(0);
    }
}
