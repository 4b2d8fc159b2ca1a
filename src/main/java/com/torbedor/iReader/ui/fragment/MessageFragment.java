/*
 * Fills a message-list base screen with the subscription group by supplying the group key, the
 * message type, a header and an adapter that binds each row. One edit-mode flag controls several
 * things: the header's edit bar, the edit item's title, the rows' activated state and what a row
 * tap does. In edit mode a tap toggles that row's check; otherwise it sets the row's read state to
 * 1. Every refresh result ends edit mode.
 */
package com.torbedor.iReader.ui.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbedor.iReader.message.adapter.MessageAdapterFactory;
import com.torbedor.iReader.message.data.MsgItemData;
import com.torbedor.iReader.message.view.MsgSubscribeView;
import com.vellelor.iReader.shiguang.R;

import java.util.List;

/**
 * The user's messages (page://main/MessageFragment, the Mine tab's messages row): subscription
 * messages, a tap marks one read, a long press offers deleting it; the title bar marks all read
 * and switches to editing, where rows are checked and the checked ones deleted.
 */
public class MessageFragment extends MessageBaseFragment {

    public static final String GROUP_KEY = "msg_subscribe";
    /**
     * These are menu item ids. The title bar's listener treats any id other than MENU_READ_ALL as
     * the edit toggle.
     */
    private static final int MENU_READ_ALL = 1;
    private static final int MENU_EDIT = 2;

    /**
     * The adapter reads this flag at bind and tap time, so setEditMode renotifies the adapter
     * after changing it.
     */
    private boolean mEditMode;
    private View mEditBar;
    private TextView mSelectAll;

    public static MessageFragment newInstance() {
        return new MessageFragment();
    }

    @Override
    public boolean hasFooter() {
        return true;
    }

    @Override
    public int getMessageType() {
        return 1;
    }

    @Override
    public String getGroupKey() {
        return GROUP_KEY;
    }

    @Override
    public ViewGroup createHeaderView() {
        // The header is inflated without a parent, so the layout_ attributes on the XML root are
        // not applied.
        ViewGroup header = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.message_fragment_header, null);
        mEditBar = header.findViewById(R.id.message_edit_bar);
        mSelectAll = (TextView) header.findViewById(R.id.message_select_all);
        // Taps on the select-all and delete-checked buttons both come back to this fragment's
        // onClick.
        mSelectAll.setOnClickListener(this);
        header.findViewById(R.id.message_delete_checked).setOnClickListener(this);
        setCheckListener(new CheckListener() {
            @Override
            public void onCheckedCountChanged(int totalCount, int checkedCount, int operableCount) {
                // The label switches to unselect-all only when at least one row is checked and
                // every operable row is checked. For example, 3 of 3 shows unselect-all, while 2
                // of 3 or 0 of 0 shows select-all.
                mSelectAll.setText(checkedCount > 0 && checkedCount == operableCount
                        ? R.string.message_unselect_all : R.string.message_select_all);
            }
        });
        return header;
    }

    @Override
    public void onViewCreated(View view, android.os.Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // refresh runs only when getItemCount2 is 0, so a view recreated with items already
        // counted does not fetch again.
        if (getItemCount2() == 0) {
            refresh();
        }
    }

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(R.string.message_title);
        mToolbar.getMenu().add(Menu.NONE, MENU_READ_ALL, Menu.NONE, R.string.message_read_all)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mToolbar.getMenu().add(Menu.NONE, MENU_EDIT, Menu.NONE, R.string.message_edit)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // A Toolbar keeps a single menu listener, so this replaces any listener set on the same
        // toolbar earlier.
        mToolbar.setOnMenuItemClickListener(new android.support.v7.widget.Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == MENU_READ_ALL) {
                    startMarkAllRead();
                } else {
                    // Any item other than read-all toggles edit mode, so the same item both enters
                    // and leaves it.
                    setEditMode(!mEditMode);
                }
                return true;
            }
        });
    }

    @Override
    public void setEditMode(boolean mode) {
        mEditMode = mode;
        if (!mode) {
            // Leaving edit mode calls unselectAll before the bar and the rows are updated.
            unselectAll();
        }
        mEditBar.setVisibility(mode ? View.VISIBLE : View.GONE);
        mToolbar.getMenu().findItem(MENU_EDIT).setTitle(mode ? R.string.message_edit_done : R.string.message_edit);
        // Rebinds every row so that each one picks up the new mode through setActivated and its
        // tap handler.
        listView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public boolean isEditing() {
        return mEditMode;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.message_select_all) {
            // When the two counts are equal, including both being zero, unselectAll runs;
            // otherwise selectAll runs.
            if (mPresenter.getCheckedCount() == mPresenter.getOperableCount()) {
                unselectAll();
            } else {
                selectAll();
            }
        } else if (v.getId() == R.id.message_delete_checked) {
            startDelete();
        } else {
            // Clicks from any other view go to the base class's handling.
            super.onClick(v);
        }
    }

    @Override
    public void onRefreshWithType(com.torbedor.iReader.message.data.MsgResult<com.torbedor.iReader.message.data.MsgBody> msgResult,
                                  List<MsgItemData> messageInfos, String type, boolean b) {
        super.onRefreshWithType(msgResult, messageInfos, type, b);
        // Every refreshed result ends edit mode, and setEditMode(false) also runs unselectAll.
        setEditMode(false);
    }

    @Override
    protected MessageAdapterFactory createAdapter() {
        // The adapter factory is handed the presenter's message list.
        return new MessageAdapterFactory(mPresenter.msgList) {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                MsgSubscribeView view = new MsgSubscribeView(parent.getContext());
                view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                // An anonymous holder is enough, because binding reads the views directly from the
                // MsgSubscribeView row.
                return new RecyclerView.ViewHolder(view) {
                };
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
                final MsgSubscribeView row = (MsgSubscribeView) holder.itemView;
                MsgItemData msg = mData.get(position);
                row.titleView.setText(msg.getTitle());
                row.subtitleView.setText(msg.getSubtitle());
                row.tagView.setText(msg.getTag());
                // The tag is hidden when empty. getTag must return a non-null string here, because
                // isEmpty is called on it.
                row.tagView.setVisibility(msg.getTag().isEmpty() ? View.GONE : View.VISIBLE);
                row.contentView.setText(msg.getContent());
                row.timeView.setText(msg.getTime());
                row.sourceView.setText(msg.getSource());
                // The unread dot shows only when getIsRead is 0.
                row.avatar.setShowPoint(msg.getIsRead() == 0);
                // The avatar is reset to the default first, so a recycled row starts from that
                // image rather than the last bound message's.
                row.avatar.setImageResource(R.drawable.profile_default_avatar);
                row.loadAvatar(msg.getAvatar());
                // Rows look activated only in edit mode, so a message's checked flag shows only
                // while editing.
                row.setActivated(mEditMode && msg.isChecked());
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read from the holder at tap time instead of being
                        // captured at bind time. Inserts or removals after binding therefore don't
                        // change which message the tap affects, and NO_POSITION means the tap is
                        // ignored.
                        int pos = holder.getAdapterPosition();
                        if (pos == RecyclerView.NO_POSITION) {
                            return;
                        }
                        if (mEditMode) {
                            setItemChecked(pos, !mPresenter.msgList.get(pos).isChecked());
                        } else {
                            updateReadState(pos, 1);
                        }
                    }
                });
                row.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // The long press is consumed in both modes but opens the menu only outside
                        // edit mode, placed at the row's recorded touch point.
                        if (!mEditMode) {
                            showMenu(row, holder.getAdapterPosition(), row.getTouchX(), row.getTouchRawY());
                        }
                        return true;
                    }
                });
            }
        };
    }
}
