package com.torbedor.iReader.ui.adapter;

import android.view.View;
import android.widget.TextView;

import com.torbedor.iReader.bookLibrary.model.Channel;
import com.vellelor.iReader.shiguang.R;

import java.util.List;

/**
 * The channel manager's "my channels": the selected one marked; while editing, the channels that
 * may go have a delete mark. Every add, removal or move marks the list changed.
 */
public class MyChannelAdapter extends MoreChannelAdapter {

    private int mSelectedPosition;
    private boolean mChannelChanged;
    private boolean mEditing;

    public MyChannelAdapter(List<Channel> channels) {
        super(channels);
    }

    public int getSelectedPosition() {
        return mSelectedPosition;
    }

    /**
     * This does not refresh the view. Callers call notifyDataSetChanged.
     */
    public void setSelectedPosition(int position) {
        mSelectedPosition = position;
    }

    public boolean isChannelChanged() {
        return mChannelChanged;
    }

    public void setChannelChanged(boolean changed) {
        mChannelChanged = changed;
    }

    public void setEditing(boolean editing) {
        mEditing = editing;
    }

    /** Removing the selected channel, or one before it, keeps the selection on the same channel where it can. */
    @Override
    public void removeChannel(int position) {
        super.removeChannel(position);
        mChannelChanged = true;
        // Say channel 3 is selected. Removing 1 moves the selection to 2, which is the same
        // channel. Removing 3 when it is last moves the selection to the new last channel.
        // Removing 3 in the middle keeps 3, which is now the next channel. An emptied list gives
        // 0.
        if (position < mSelectedPosition || mSelectedPosition >= getCount()) {
            mSelectedPosition = Math.max(0, mSelectedPosition - 1);
        }
    }

    @Override
    public void addChannel(Channel channel) {
        super.addChannel(channel);
        mChannelChanged = true;
    }

    /** Moves a channel; the selection follows the selected channel. */
    public void moveChannel(int from, int to) {
        // The selected channel is taken before positions shift. A selection past the end follows
        // nothing and stays as it is.
        Channel selected = mSelectedPosition < getCount() ? getChannel(mSelectedPosition) : null;
        // remove(from) runs first, so "to" indexes the shortened list. In a list of 5, moving from
        // 1 to 3 puts the channel at index 3.
        mChannels.add(to, mChannels.remove(from));
        mChannelChanged = true;
        if (selected != null) {
            mSelectedPosition = mChannels.indexOf(selected);
        }
        notifyDataSetChanged();
    }

    @Override
    protected void bind(View view, TextView name, int position) {
        super.bind(view, name, position);
        if (position == mSelectedPosition) {
            name.setTextColor(view.getResources().getColor(R.color.theme_color_font));
        }
        // The delete mark shows only while editing, and only on channels marked editable.
        view.findViewById(R.id.iv_editing).setVisibility(mEditing && getChannel(position).isEditable
                ? View.VISIBLE : View.INVISIBLE);
    }
}
