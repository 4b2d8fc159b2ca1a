/*
 * Base fragment for message lists: it builds a pull-to-refresh RecyclerView, optionally under a
 * header from the subclass, and leaves loading and list data to a MessagePresenter whose public
 * msgList it reads and changes directly. Fetching goes to the presenter; the on… result methods
 * then reset the footer state, the refresh spinner, the empty view and the listeners. Three
 * listeners reach the host: CallbackListener gets whether unread items remain, CheckListener gets
 * selection counts, and removals are reported through setResult. The list, the show-event flag and
 * the scroll position survive recreation through the saved Bundle.
 */
package com.torbedor.iReader.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.extend.swipeRefreshLayout.MultiSwipeRefreshLayout;
import android.support.v4.util.ArrayMap;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.vellelor.iReader.shiguang.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.LoginLauncher;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.message.adapter.MessageAdapter;
import com.torbedor.iReader.message.adapter.MessageAdapterFactory;
import com.torbedor.iReader.message.data.MsgBody;
import com.torbedor.iReader.message.data.MsgItemData;
import com.torbedor.iReader.message.data.MsgResult;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.thirdplatform.push.PushManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.BallProgressBar;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.MessagePresenter;
import com.torbedor.iReader.ui.view.message.FooterView;
import com.torbedor.iReader.ui.view.widget.base.ZYMenuPopWindow;

import loadmore.ListenerBinder;
import loadmore.LoadMoreHelper;

import java.util.List;

/**
 * 消息列表的基类 <br> 列表显示方式和数据处理分别实现{@link MessageAdapterFactory}、{@link MessagePresenter} 其他公用的功能在该类中进行处理
 */
public abstract class MessageBaseFragment extends BaseFragment<MessagePresenter> implements View.OnClickListener
{
    private static final String LOG_TAG = "MessageBaseFragment";

    /**
     * 其他页面希望获取该页面的变化情况需要实现该回调
     */
    public interface CallbackListener
    {
        /**
         * isEnable is true only when the presenter's unread count is above zero and the inner
         * adapter holds items, as computed in updateCallbackState.
         */
        void onStateChanged(boolean isEnable);
    }

    /**
     * Starts GONE; only updateEmptyView makes it visible, once the inner adapter has content that
     * is more than a lone "division" row.
     */
    protected RecyclerView listView;

    /**
     * Both the list and the empty view are registered as swipeable children, so pull-to-refresh
     * works whichever of them is showing.
     */
    private MultiSwipeRefreshLayout refreshLayout;
    private LinearLayout emptyView;
    private BallProgressBar loadingView;
    /**
     * Appended to the adapter after the subclass's items; its numeric state decides when another
     * page is requested.
     */
    private FooterView footerView;
    /**
     * Built once and kept, so a later onCreateView call returns the same tree and skips inflation,
     * listener wiring and the saved-state flag reads.
     */
    private View rootView;
    private CallbackListener callback;
    private boolean editing;
    /**
     * Created lazily on the first showMenu and then reused; only its item listener is replaced on
     * each call.
     */
    private ZYMenuPopWindow menuPopWindow;


    /**
     * Tip banner shown when the presenter asks for it and hidden by the close_hint button; its
     * visibility is saved only together with a non-empty list.
     */
    private View closeTipView;

    public void setCallback(CallbackListener callback)
    {
        this.callback = callback;
    }

    /**
     * The presenter is attached in the constructor, so mPresenter is non-null before any lifecycle
     * callback and refresh() can call it before the view exists.
     */
    public MessageBaseFragment()
    {
        super();
        MessagePresenter presenter = new MessagePresenter(this);
        setPresenter(presenter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (rootView == null)
        {
            // A null header leaves the common list layout as the root. A RelativeLayout header
            // gets the list placed below it, and a header of any other type gets nothing added, so
            // it must itself contain the ids looked up below.
            rootView = createHeaderView();
            View view = inflater.inflate(R.layout.frag_msg_list_common, container, false);
            if (rootView == null)
            {
                rootView = view;
            } else
            {
                if (rootView instanceof RelativeLayout)
                {
                    // The list fills the header layout below the view with id toolbar_layout_id,
                    // which the header therefore has to contain.
                    view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                    ((RelativeLayout.LayoutParams) view.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.toolbar_layout_id);
                    ((ViewGroup) rootView).addView(view);

                    // The shadow strip is added after the list, so the RelativeLayout draws it on
                    // top of the list's upper edge, just under the toolbar.
                    View shadowView = new View(getContext());
                    shadowView.setLayoutParams
                            (new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams
                                                                     .MATCH_PARENT, getContext().getResources().getDimensionPixelSize(R.dimen.theme_shadow_up_height)));
                    shadowView.setBackgroundResource(R.drawable.cloud_slid_bar_layer);
                    ((RelativeLayout.LayoutParams) shadowView.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.toolbar_layout_id);
                    ((ViewGroup) rootView).addView(shadowView);

                }
            }

            listView = rootView.findViewById(R.id.list_view);
            refreshLayout = rootView.findViewById(R.id.pull_to_refresh);
            refreshLayout.setColorSchemeResources(R.color.color_common_text_accent);
            emptyView = rootView.findViewById(R.id.empty_view);
            loadingView = rootView.findViewById(R.id.loading_view);
            // The animation is stopped at first; showLoading starts it only while neither the list
            // nor the empty view is visible.
            loadingView.stopBallAnimation();// 先停止
            refreshLayout.setSwipeableChildren(listView);  // 将listView设置成可刷新的子孩子view
            refreshLayout.setSwipeableChildren(emptyView);// 将emptyView设置成可刷新的子孩子view
            footerView = new FooterView(getActivity());
            // State 0 is the state the footer's layout listener treats as a request for the next
            // page.
            footerView.setFooterState(0);
            footerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // This theme colour replaces the accent colour set just above, and onThemeChanged sets
            // it again on each theme switch.
            refreshLayout.setColorSchemeColors(ThemeManager.getInstance().getColor(R.color.theme_color_font));


            closeTipView = rootView.findViewById(R.id.ll_close_tip_hint);
            closeTipView.setOnClickListener(this);
            rootView.findViewById(R.id.close_hint).setOnClickListener(this);

            // Hiding both views keeps showLoading's condition true until the first updateEmptyView
            // decides which one to show.
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            listView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
            // The subclass's factory is wrapped so the footer can be appended; the footer counts
            // in the outer item count, which getMessageCount subtracts.
            MessageAdapter adapter = new MessageAdapter(createAdapter());
            adapter.addFooterView(footerView);

            listView.setAdapter(adapter);
            // Must run after footerView and the adapter exist, because it binds listeners to the
            // footer and to listView.
            initListeners();

            if (mPresenter.needShowCloseTip())
            {
                closeTipView.setVisibility(View.VISIBLE);
            }

            // 横竖屏切换时，优先判断是否已经有保存的数据
            if (savedInstanceState != null && savedInstanceState.getSerializable(KEY_DATA) != null)
            {
                // 标记已有保存的数据
                mPresenter.setHasSavedData(true);
                // 设置是否已经上报过曝光事件
                boolean hasSend = savedInstanceState.getBoolean(KEY_HAS_SEND_SHOW_EVENT);
                // Only the flags are set here; the saved list itself is put back in
                // onViewStateRestored.
                mPresenter.setHasSendShowEvent(hasSend);
            }
        }
        return rootView;
    }

    /**
     * Holds at most one refresh requested before the view was attached; a second early call
     * replaces the first.
     */
    private Runnable pendingRunnable;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // 当页面创建之后，去执行之前待执行的任务
        if (pendingRunnable != null)
        {
            // Runs the deferred refresh and then clears it, so it fires only once.
            pendingRunnable.run();
            pendingRunnable = null;
        }
    }

    @Override
    public void onThemeChanged(boolean isNight)
    {
        super.onThemeChanged(isNight);
        refreshLayout.setColorSchemeColors(ThemeManager.getInstance().getColor(R.color.theme_color_font));
    }

    @Override
    protected void onFragmentResult(int requestCode, int resultCode, Intent intent)
    {
        super.onFragmentResult(requestCode, resultCode, intent);
        // removeItem sends its result with the same constant as the result code, so only results
        // built that way pass this check.
        if (requestCode == REQUEST_CODE_MESSAGE && resultCode == REQUEST_CODE_MESSAGE && intent != null)
        {
            // Defaults to 1, so an intent without the count never removes a group.
            int msgCount = intent.getIntExtra(KEY_MSG_COUNT, 1);
            //当该页没有消息时删除对应的分组项
            if (msgCount <= 0)
            {
                String type = intent.getStringExtra(KEY_GROUP_TYPE);
                removeGroup(type);
            }
        }
    }


    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        // Only the close button hides the banner; a click on the banner itself reaches this method
        // and does nothing.
        if (id == R.id.close_hint)
        {
            closeTipView.setVisibility(View.GONE);
        }
    }

    /**
     * Bundle and intent keys shared between the save/restore pair and the
     * removeItem/onFragmentResult pair.
     */
    private static final String KEY_DATA = "data";
    private static final String KEY_MSG_COUNT = "MsgCount";
    private static final String KEY_GROUP_TYPE = "GroupType";
    private static final String KEY_LAST_ITEM_POSITION = "LastItemPosition";
    private static final String KEY_LAST_ITEM_OFFSET = "LastItemOffset";
    private static final String KEY_HAS_SEND_SHOW_EVENT = "HasSendShowEvent";

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Nothing is saved for an empty list, not even the scroll position or the tip visibility,
        // so restoring then leaves the defaults.
        if (mPresenter != null && mPresenter.msgList != null && mPresenter.msgList.size() > 0)
        {
            MsgBody msgSaveData = new MsgBody();
            msgSaveData.setMsgList(mPresenter.msgList);
            if (mPresenter.msgList.size() > 0)
            {
                // The last item's id is stored as lastId next to the presenter's total count.
                msgSaveData.setLastId(mPresenter.msgList.get(mPresenter.msgList.size() - 1).getId());
                msgSaveData.setTotalCount(mPresenter.getTotalCount());
            }
            outState.putSerializable(KEY_DATA, msgSaveData);
            outState.putBoolean(KEY_HAS_SEND_SHOW_EVENT, mPresenter.hasSendShowEvent());

            // The cast holds because onCreateView always installs a LinearLayoutManager.
            int position = ((LinearLayoutManager) listView.getLayoutManager()).findLastVisibleItemPosition();
            // 记录当前可见的最后一项的位置
            outState.putInt(KEY_LAST_ITEM_POSITION, position);

            if (listView.getChildCount() > 0)
            {
                // RecyclerView.getScrollY()总是0，没有实际用处，因此需要自己算一下

                // 记录当前可见最后一项在RecyclerView中的底部位置
                int scrollY = listView.getBottom() - listView.getChildAt(listView.getChildCount() - 1).getBottom();
                outState.putInt(KEY_LAST_ITEM_OFFSET, scrollY);
            }
            boolean isShow = closeTipView.getVisibility() == View.VISIBLE;
            // Stored under a literal key, and read back with the same literal in
            // onViewStateRestored.
            outState.putBoolean("CloseTipHintIsShow", isShow);
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);
        if (mPresenter != null && savedInstanceState != null)
        {
            MsgBody msgSaveData = (MsgBody) savedInstanceState.getSerializable(KEY_DATA);
            if (msgSaveData != null)
            {
                // Puts the saved MsgBody back into the presenter before the show-event flag and
                // the check listener are restored.
                mPresenter.restoreData(msgSaveData);
                boolean hasSend = savedInstanceState.getBoolean(KEY_HAS_SEND_SHOW_EVENT);
                mPresenter.setHasSendShowEvent(hasSend);
                // 重新设置CheckListener
                setCheckListener(mPresenter.getCheckListener());

                final int position = savedInstanceState.getInt(KEY_LAST_ITEM_POSITION);
                final int offset = savedInstanceState.getInt(KEY_LAST_ITEM_OFFSET);
                // The two posts are ordered by their delays: at 100 ms the list jumps to the saved
                // position, and at 200 ms it shifts by the saved offset. Each checks listView,
                // since the view may be gone by then.
                getHandler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (listView != null)
                        {
                            listView.scrollToPosition(position);
                        }
                    }
                }, 100);

                // 滚动到保存的位置之后，再恢复保存的偏移量
                getHandler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (listView != null)
                        {
                            listView.scrollBy(0, offset);
                        }
                    }
                }, 200);
                if (closeTipView != null)
                {
                    boolean isShow = savedInstanceState.getBoolean("CloseTipHintIsShow");
                    closeTipView.setVisibility(isShow ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    /**
     * position is an index into the presenter's msgList; the method returns at once while the
     * popup is already showing, so the analytics event is not logged twice.
     */
    public void showMenu(View anchor, final int position, int x, int y)
    {
        if (menuPopWindow != null && menuPopWindow.isShowing())
        {
            return;
        }

        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("type", "" + getMessageType());
        // Logs an analytics event carrying the subclass's message type each time the menu opens.
        BEvent.event("news_neDel", map);

        if (menuPopWindow == null)
        {
            // 120 dp wide with wrap-content height; the menu entries come from
            // IMenu.initMessageMenu.
            menuPopWindow = new ZYMenuPopWindow(null, Util.dipToPixel2(getActivity(), 120), WindowManager.LayoutParams
                    .WRAP_CONTENT);
            menuPopWindow.setMenuList(IMenu.initMessageMenu());
        }
        // Replaced on every call so that the handler captures the position of the row that opened
        // this menu.
        menuPopWindow.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
            {
                // Only the entry with id 3 deletes; any other entry does nothing here.
                if (id == 3L)
                {
                    MsgItemData msg = mPresenter.msgList.get(position);
                    // The presenter gets both the list index and the message id of the row to
                    // delete.
                    mPresenter.deleteMessage(position, msg.getId());
                }
            }
        });
        menuPopWindow.show(anchor, Gravity.LEFT | Gravity.TOP, x, y);
    }

    /**
     * Refreshes now if the presenter's view is attached; otherwise the refresh is stored in
     * pendingRunnable and run from onViewCreated.
     */
    public void refresh()
    {
        // 视图尚未绑定时，延后到onViewCreated之后再执行
        if (mPresenter.isViewAttached()){
            mPresenter.refreshData();
        }else {
            pendingRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    mPresenter.refreshData();
                }
            };
        }
    }

    public void reloadData()
    {
        // Goes straight to the presenter with no check that the view exists.
        mPresenter.reload();
    }

    /**
     * 刷新列表
     *
     * @param type 刷新类型
     */
    public void onRefreshData(String type, Object data)
    {
        APP.hideProgressDialog();
        MessageAdapter adapter = (MessageAdapter) listView.getAdapter();
        if (adapter.getInnerAdapter().getItemCount() > 0)
        {
            mPresenter.msgList.clear();
        }
        listView.getAdapter().notifyDataSetChanged();
        mPresenter.setUnreadCount(0);
        updateEmptyView();
    }

    /**
     * Only the leading run of "msg_group" rows is scanned, and the scan stops at the first row of
     * another style. If several rows match, the last one wins. Example: styles [group A, group B,
     * item] with type B remove index 1.
     */
    private void removeGroup(String type)
    {
        if (TextUtils.isEmpty(type))
        {
            return;
        }
        if (mPresenter == null || mPresenter.msgList == null)
        {
            return;
        }
        int groupPosition = -1;
        for (int i = 0; i < mPresenter.msgList.size(); i++)
        {
            MsgItemData itemData = mPresenter.msgList.get(i);
            if (!"msg_group".equals(itemData.getStyle()))
            {
                break;
            }

            if (type.equals(itemData.getType()))
            {
                groupPosition = i;
            }
        }
        // A group that is not found leaves the list unchanged.
        if (groupPosition > -1)
        {
            removeItem(groupPosition);
        }
    }

    /**
     * Ignores an empty list or a position at or past the end. Otherwise it removes the row,
     * decrements the unread count if the row was unread, and reports the remaining count and group
     * type via setResult.
     */
    public void removeItem(final int position)
    {
        APP.hideProgressDialog();
        if (mPresenter.msgList != null && mPresenter.msgList.size() > 0 && position < mPresenter.msgList.size())
        {
            MsgItemData msg = mPresenter.msgList.remove(position);
            // Animates just the removed row first; the full rebind 800 ms later updates the
            // positions of the rows that follow.
            listView.getAdapter().notifyItemRemoved(position);

            // 移除动画之后再延迟刷新整个列表
            listView.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (listView != null && listView.getAdapter() != null)
                    {
                        listView.getAdapter().notifyDataSetChanged();
                    }
                }
            }, 800);

            int isRead = msg.getIsRead();
            if (isRead == 0)
            {
                int num = mPresenter.getUnreadCount() - 1;
                mPresenter.setUnreadCount(num);
            }
            updateEmptyView();

            // Counted from the inner adapter, so the footer is excluded; a value of 0 makes the
            // receiving onFragmentResult remove this group.
            int msgCount = ((MessageAdapter) listView.getAdapter()).getInnerAdapter().getItemCount();

            Intent intent = new Intent();
            intent.putExtra(KEY_MSG_COUNT, msgCount);
            intent.putExtra(KEY_GROUP_TYPE, mPresenter.getGroupType());
            setResult(REQUEST_CODE_MESSAGE, intent);
        }
    }

    /**
     * 单个更新列表消息的已读未读状态
     *
     * @param position  在adapter中的位置
     * @param read_flag 0 未读，1 已读
     */
    public void updateReadState(int position, int read_flag)
    {
        //从未读状态更新为已读状态，将未读数量减1
        if (mPresenter.msgList != null && position < mPresenter.msgList.size() && position >= 0)
        {
            MsgItemData msgItem = mPresenter.msgList.get(position);
            if (msgItem.getIsRead() == 0 && read_flag == 1)
            {
                int num = mPresenter.getUnreadCount() - 1;
                mPresenter.setUnreadCount(num);
                updateCallbackState();
            }
            // The flag is written even when unchanged, and the row is rebound either way.
            msgItem.setIsRead(read_flag);

            listView.getAdapter().notifyItemChanged(position);// 刷新一个item
            // 更新总数
            PushManager.getInstance().updateCount(0, mPresenter.getGroupType());
        }
    }


    /**
     * Closes the progress dialog, shows the failure toast and then rechecks the empty view, since
     * the list may already have changed.
     */
    public void onDeleteFailed(int code)
    {
        APP.hideProgressDialog();
        APP.showToast(APP.getString(R.string.message_delete_fail));
        updateEmptyView();
    }

    /**
     * Does the normal refresh first; after a refresh of type "refresh_type_by_delete" it also
     * pushes new check counts, hides the dialog and shows the success toast.
     */
    public void onRefreshWithType(MsgResult<MsgBody> msgResult, List<MsgItemData> messageInfos, String type, boolean b)
    {
        onRefreshLoaded(msgResult, messageInfos, b);
        if ("refresh_type_by_delete".equals(type))
        {
            notifyCheckChanged();
            APP.hideProgressDialog();
            APP.showToast(APP.getString(R.string.message_checked_delete_success));
        }
    }

    /**
     * The footer goes to state 2 when the result, its body or its list is null or empty, and to
     * state 0 otherwise. b decides whether the empty view is rechecked; msgList is never changed
     * here.
     */
    public void onRefreshLoaded(MsgResult<MsgBody> msgResult, List<MsgItemData> messageInfos, boolean b)
    {
        if (hasFooter())
        {
            if (msgResult == null || msgResult.body == null || msgResult.body.getMsgList() == null || msgResult
                    .body.getMsgList().size() == 0)
            {
                footerView.setFooterState(2);
            } else
            {
                footerView.setFooterState(0);
            }
        }
        listView.getAdapter().notifyDataSetChanged();
        refreshLayout.setRefreshing(false);
        if (b)
        {
            updateEmptyView();
        }

    }

    /**
     * 刷新列表失败时的列表处理
     */
    public void onRefreshFailed(Exception e)
    {
        LOG.D(LOG_TAG, this.getClass().getSimpleName() + "onRefreshFailed");
        refreshLayout.setRefreshing(false);
        updateEmptyView();
        if (e instanceof JSONCodeException)
        {
            JSONCodeException ee = (JSONCodeException) e;
            if (ee.mCode == 50000)
            {
                LoginLauncher.launchLogin(getActivity(), new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mPresenter.refreshData();
                    }
                });
                return;
            }
        }
        APP.showToast(APP.getString(R.string.message_refresh_fail));
    }

    /**
     * 删除已选择项 失败的回调
     */
    public void onCheckedDeleteError()
    {
        listView.getAdapter().notifyDataSetChanged();
        updateEmptyView();
        notifyCheckChanged();
        APP.hideProgressDialog();
        APP.showToast(APP.getString(R.string.message_checked_delete_fail));
    }

    /**
     * Created in initListeners, so the load-more callbacks expect onCreateView to have run first.
     */
    private LoadMoreHelper loadMoreHelper;

    /**
     * Four triggers are wired here: a footer tap in state 3 retries, a footer relayout in state 0
     * loads the next page, the scroll helper bound to listView loads more, and a pull gesture asks
     * the presenter for a pull refresh.
     */
    private void initListeners()
    {
        footerView.setOnFooterClickListener(new FooterView.OnFooterClickListener()
        {
            @Override
            public void onFooterClick(int state)
            {
                if (state == 3)
                {
                    loadMoreData();
                }
            }
        });

        footerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
        {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int
                    oldRight, int oldBottom)
            {
                // 底部重新布局时若处于初始状态，继续加载更多
                if (footerView.getFooterState() == 0)
                {
                    loadMoreData();
                }
            }
        });

        loadMoreHelper = new LoadMoreHelper(new LoadMoreHelper.LoadMoreListener()
        {
            @Override
            public void onLoadMore()
            {
                loadMoreData();
            }
        });
        ListenerBinder.bind(listView, loadMoreHelper);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                mPresenter.pullRefresh();
            }
        });
    }

    /**
     * 加载更多
     */
    public void loadMoreData()
    {
        if (loadMoreHelper != null)
        {
            loadMoreHelper.setLoading(true);// 防抖动
        }
        footerView.setFooterState(1);
        // 实现分页
        mPresenter.loadMore();
    }


    /**
     * 加载更多成功时通知列表更新
     */
    public void onLoadMoreLoaded(MsgResult<MsgBody> msgResult)
    {
        refreshLayout.setRefreshing(false);
        loadMoreHelper.setLoading(false);
        if (msgResult != null && msgResult.body != null && msgResult.body.getMsgList() != null && msgResult
                .body.getMsgList().size() != 0)
        {
            loadMoreHelper.setNoMore(false);
            footerView.setFooterState(0);
        } else
        {
            loadMoreHelper.setNoMore(true);
            footerView.setFooterState(2);
        }
        listView.getAdapter().notifyDataSetChanged();
        updateEmptyView();
    }

    /**
     * 加载更多失败时通知列表更新
     */
    public void onLoadMoreFailed(Exception e)
    {
        refreshLayout.setRefreshing(false);
        LOG.D(LOG_TAG, this.getClass().getSimpleName() + "onLoadMoreFailed");
        APP.showToast(APP.getString(R.string.message_load_fail));
        Log.d(LOG_TAG, "加载失败");
        loadMoreHelper.setLoading(false);
        loadMoreHelper.setNoMore(false);
        footerView.setFooterState(3);
        updateEmptyView();
    }

    /**
     * 标记列表数据为已读时 列表的界面更新
     */
    public void markAllRead()
    {
        APP.hideProgressDialog();
        for (int i = 0; i < mPresenter.msgList.size(); i++)
        {
            mPresenter.msgList.get(i).setIsRead(1);
        }
        mPresenter.markAllReadLocal();
        listView.getAdapter().notifyDataSetChanged();
        mPresenter.setUnreadCount(0);

        updateCallbackState();
    }


    /**
     * 标记列表数据为已读时，失败后的回调
     */
    public void onMarkReadFailed()
    {
        APP.hideProgressDialog();
        APP.showToast(APP.getString(R.string.message_has_been_read_fail));
    }

    /**
     * 全部已读
     */
    public void startMarkAllRead()
    {
        APP.showProgressDialog(APP.getString(R.string.message_has_been_read_process));
        mPresenter.markAllRead();
    }

    /**
     * Both checks are needed: a positive unread count with no rows shown, or rows with no unread,
     * both report false. A null callback is skipped.
     */
    public void updateCallbackState()
    {
        // 从数据和UI两个层面来判别是否应该显示标记全部已读
        if (mPresenter.getUnreadCount() > 0 && ((MessageAdapter) listView.getAdapter()).getInnerAdapter().getItemCount() > 0)
        {
            if (callback != null)
            {
                callback.onStateChanged(true);
            }
        } else
        {
            if (callback != null)
            {
                callback.onStateChanged(false);
            }
        }
    }

    public void onAllReadDone()
    {
        updateCallbackState();
    }

    public void onSelectionChanged()
    {
        updateCallbackState();
    }

    /**
     * The dialog is closed by the delete handlers: onRefreshWithType for a delete refresh,
     * onCheckedDeleteError or onCheckedDeleteFailed.
     */
    public void startDelete()
    {
        APP.showProgressDialog(APP.getString(R.string.message_delete_process));
        mPresenter.deleteChecked();
    }

    /**
     * Uses the same type string that onRefreshWithType checks for its delete-success handling.
     */
    public void deleteMessages(String msgIds)
    {
        mPresenter.refreshByType("refresh_type_by_delete", msgIds);
    }

    public void onCheckedDeleteFailed()
    {
        APP.hideProgressDialog();
        APP.showToast(APP.getString(R.string.message_checked_delete_fail));
    }

    /**
     * Counts from the outer adapter, minus the footer and the header if one is set. Example: 10
     * messages plus the footer give 11 items and a count of 10.
     */
    public int getMessageCount()
    {
        MessageAdapter adapter = (MessageAdapter) listView.getAdapter();
        if (adapter.getHeaderView() == null)
        {
            return adapter.getItemCount() - 1;// 不计底部项
        }
        return adapter.getItemCount() - 2;// 不计顶部项和底部项
    }

    /**
     * Each selection change rebinds the whole list and then pushes fresh total, checked and
     * operable counts to the check listener.
     */
    public void setItemChecked(int position, boolean checked)
    {
        mPresenter.setItemChecked(position, checked);
        listView.getAdapter().notifyDataSetChanged();
        notifyCheckChanged();
    }

    public void selectAll()
    {
        mPresenter.selectAll();
        listView.getAdapter().notifyDataSetChanged();
        notifyCheckChanged();
    }

    public void unselectAll()
    {
        mPresenter.unselectAll();
        listView.getAdapter().notifyDataSetChanged();
        notifyCheckChanged();
    }

    public void setEditMode(boolean mode)
    {
    }

    /**
     * The spinner appears only before the first result, while both the list and the empty view are
     * still GONE.
     */
    public void showLoading()
    {
        if (listView.getVisibility() == View.GONE && emptyView.getVisibility() == View.GONE)
        {
            loadingView.setVisibility(View.VISIBLE);
            loadingView.startBallAnimation();
        }
    }

    /**
     * The visibility check makes repeated calls harmless; the animation is stopped together with
     * hiding.
     */
    public void hideLoading()
    {
        if (loadingView.getVisibility() != View.GONE)
        {
            loadingView.setVisibility(View.GONE);
            loadingView.stopBallAnimation();
        }
    }

    /**
     * Does nothing until a listener is set; the counts come straight from the presenter.
     */
    protected void notifyCheckChanged()
    {
        if (checkListener != null)
        {
            checkListener.onCheckedCountChanged(mPresenter.getTotalCount(), mPresenter.getCheckedCount(), mPresenter.getOperableCount());
        }
    }

    public interface CheckListener
    {
        void onCheckedCountChanged(int totalCount, int checkedCount, int operableCount);
    }

    /**
     * Public field; setCheckListener and the state restore both write it.
     */
    public CheckListener checkListener;

    public void setCheckListener(CheckListener checkListener)
    {
        this.checkListener = checkListener;
    }

    /**
     * The work is posted so it runs after pending adapter notifications. getView is checked again
     * inside, because the view may be destroyed before the post runs.
     */
    private void updateEmptyView()
    {
        if (getView() != null)
        {
            getView().post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (getView() != null)
                    {
                        MessageAdapter adapter = (MessageAdapter) listView.getAdapter();
                        if (adapter == null || adapter.getInnerAdapter() == null || adapter.getInnerAdapter().getItemCount() <= 0)
                        {
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        } else
                        {
                            // A list whose only row has style "division" is treated as empty, so
                            // the empty view is shown instead.
                            if (mPresenter != null && mPresenter.msgList != null && mPresenter.msgList.size() == 1 &&
                                    "division".equals(mPresenter.msgList.get(0).getStyle()))
                            {
                                listView.setVisibility(View.GONE);
                                emptyView.setVisibility(View.VISIBLE);
                            } else
                            {
                                listView.setVisibility(View.VISIBLE);
                                emptyView.setVisibility(View.GONE);
                            }
                        }
                        // Runs on every pass, so the host's unread state follows each empty-view
                        // check.
                        updateCallbackState();
                    }
                }
            });
        }
    }

    /**
     * Returns false when onCreateView has not yet created the layout, and true once the state was
     * applied.
     */
    public boolean setRefreshing(boolean refreshing)
    {
        if (refreshLayout != null)
        {
            if (refreshing)
            {
                refreshLayout.setRefreshing(true);
            } else
            {
                refreshLayout.setRefreshing(false);
            }
            return true;
        }
        return false;
    }

    /**
     * Reads the presenter's list size, or 0 for a null list, whereas getMessageCount counts from
     * the adapter.
     */
    public int getItemCount2()
    {
        return mPresenter.msgList == null ? 0 : mPresenter.msgList.size();
    }

    public boolean isEditing()
    {
        return editing;
    }

    /**
     * 是否需要添加footer Tip对象
     *
     * @return true 需要添加， false 不需要添加
     */
    public abstract boolean hasFooter();


    /**
     * 创建Adapter
     *
     * @return 具体的Adapter子类
     */
    protected abstract MessageAdapterFactory createAdapter();

    /**
     * Its value becomes the "type" entry of the analytics event logged in showMenu.
     */
    public abstract int getMessageType();

    public abstract String getGroupKey();

    /**
     * May return null; a non-null RelativeLayout must contain toolbar_layout_id, below which the
     * list and the shadow are placed.
     */
    public abstract ViewGroup createHeaderView();

    public interface LongClickListener
    {
        void onItemLongClick(int position);
    }

    public void setLongClickListener(LongClickListener longClickListener)
    {
        // Stored in a public field.
        this.longClickListener = longClickListener;
    }

    public LongClickListener longClickListener;

    public static final String RECOMMEND_TYPE = "recommend";
    /**
     * Serves both as the request code and as the result code checked in onFragmentResult.
     */
    public static final int REQUEST_CODE_MESSAGE = 1000;

}
