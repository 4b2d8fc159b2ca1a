/*
 * Full-screen channel manager in which the user reorders, removes and adds channels between a
 * draggable "my channels" grid and a "more channels" grid. initChannelData loads the lists from
 * ChannelListManager's channel map and binds them to two adapters. A tap starts a 400 ms move
 * animation, and the adapter lists are updated only on the handler once it ends. The isAnimating
 * flag and the grid's drag state together gate taps, back press and closing. Closing reports the
 * list and the selection to a ChannelCloseListener, then saveChannels serializes the lists to JSON
 * and hands them to ChannelListManager.
 */
package com.torbedor.iReader.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import channeldata.ChannelJsonEncoder;

import com.vellelor.iReader.shiguang.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookLibrary.model.Channel;
import com.torbedor.iReader.bookLibrary.model.ChannelListBean;
import com.torbedor.iReader.bookLibrary.model.ChannelListManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.adapter.MoreChannelAdapter;
import com.torbedor.iReader.ui.adapter.MyChannelAdapter;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.ChannelPresenter;
import com.torbedor.iReader.ui.view.booklibrary.DraggableGridView;
import com.torbedor.iReader.ui.view.booklibrary.GridSpacing;
import com.torbedor.iReader.ui.view.booklibrary.MoreChannelGridView;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * 频道管理
 */
public class ChannelManagerFragment extends BaseFragment<ChannelPresenter> implements AdapterView.OnItemClickListener
{
	/**
	 * Argument key for the index of the channel selected by the caller before opening;
	 * onCreateView reads it with a default of 0.
	 */
	public static final String KEY_CURR_SELECTED = "currSelected";

	/**
	 * Argument key for the caller's parcelable channel list, compared in initChannelData with the
	 * current list to remap the selection.
	 */
	public static final String KEY_ORIGINAL_CHANNELS = "original_channels";
	
	private View rootView;
	private ScrollView scrollView;
	/**我的频道及更多频道的外层父布局*/
	private ViewGroup userChannelContainer;
	/**
	 * Its topMargin is kept equal to userChannelContainer's height so the more grid sits directly
	 * below my grid; during moves it is shifted by translationY and the margin is reset
	 * afterwards.
	 */
	private ViewGroup moreChannelContainer;
	private DraggableGridView myChannelGrid;
	private MoreChannelGridView moreChannelGrid;
	private TextView editButton;
	private TextView operationText;

	private int pendingPosition;
	/**
	 * True on API 16 and above; enables a hardware layer on moreChannelContainer while it shifts
	 * for a move into the more grid.
	 */
	private boolean hardwareLayerEnabled;

	/**我的频道列表*/
	private ArrayList<Channel> myChannels;
	private MyChannelAdapter myChannelAdapter;
	/**更多频道列表*/
	private ArrayList<Channel> moreChannels;
	private MoreChannelAdapter moreChannelAdapter;
	/**
	 * Receives my list, the selected position and the changed flag from closeFragment before the
	 * data is saved.
	 */
	private ChannelCloseListener closeListener;
	private String lastChannelId;
	/**此次操作之前选择的频道索引*/
	private int selectedPosition;
	/**此次操作之前选择的频道列表*/
	private ArrayList<Channel> originalChannels;

	/**
	 * Set when a move animation starts and cleared 20 ms after the first pre-draw that follows the
	 * adapter update; the container shift also sets it. isBusy reads it.
	 */
	private boolean isAnimating;
	
	private boolean suppressFlag;
	
	/**
	 * Set by every move between grids and by the drag callback; saveChannels uses it to clear
	 * ChannelListManager.hasPrefer.
	 */
	private boolean channelsChanged;
	
	/**活动频道列表*/
	private ArrayList<Channel> activityChannels;

	/**
	 * Goes through createInstance so the presenter is attached, then sets a bundle that should
	 * carry KEY_CURR_SELECTED and KEY_ORIGINAL_CHANNELS.
	 */
	public static ChannelManagerFragment newInstance(Bundle bundle)
	{
		ChannelManagerFragment fragment =  createInstance();
		fragment.setArguments(bundle);
		return fragment;
	}

	public static ChannelManagerFragment createInstance()
	{
		ChannelManagerFragment channelManagerFragment = new ChannelManagerFragment();
		ChannelPresenter presenter = new ChannelPresenter(channelManagerFragment);
		channelManagerFragment.setPresenter(presenter);
		return channelManagerFragment;
	}

	@Override
	public void assembleToolbar()
	{
		mToolbar.setTitle(R.string.channel_manager);
		mToolbar.setNavigationIcon(R.drawable.booklibrary_channel_manager_close_icon_selector);
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		// Arguments are read before initChannelData because it depends on selectedPosition and
		// originalChannels.
		Bundle bundle = getArguments();
		if (bundle != null)
		{
			selectedPosition = bundle.getInt(KEY_CURR_SELECTED, 0);
			originalChannels = bundle.getParcelableArrayList(KEY_ORIGINAL_CHANNELS);
		}

		rootView = inflater.inflate(R.layout.booklibrary_window_channel_manager, null, true);
		scrollView = (ScrollView) rootView.findViewById(R.id.sv_channel_manager);
		userChannelContainer = (ViewGroup) rootView.findViewById(R.id.rl_user_channel_grid);
		moreChannelContainer = (ViewGroup) rootView.findViewById(R.id.rl_more_channel_grid);
		editButton = (TextView) rootView.findViewById(R.id.tv_edit);
		operationText = (TextView) rootView.findViewById(R.id.tv_channel_operation);
		
		myChannelGrid = (DraggableGridView) rootView.findViewById(R.id.grid_my_channel);
		moreChannelGrid = (MoreChannelGridView) rootView.findViewById(R.id.grid_add_channel);
		// Without motion-event splitting, a second finger cannot touch another item while one item
		// is being handled.
		myChannelGrid.setMotionEventSplittingEnabled(false);
		moreChannelGrid.setMotionEventSplittingEnabled(false);
		// Adapters must exist before bindListeners, whose callbacks read them.
		initChannelData();
		bindListeners();
		// Posted so it runs after layout; before layout userChannelContainer.getHeight() would
		// still be 0.
		rootView.post(new Runnable() {
			public void run() {
				RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) moreChannelContainer.getLayoutParams();
				rlp.topMargin = userChannelContainer.getHeight();
				moreChannelContainer.setLayoutParams(rlp);
			}
		}); 
		return rootView;
	}

	@Override
	public boolean needsetFitsSystemWindows()
	{
		return false;
	}

	@Override
	public boolean isTranslucentStatus()
	{
		return true;
	}

    @Override
    protected boolean enableGesture() {
        return false;
    }

    private void initChannelData()
	{
		// The lists are cast straight from the manager's map; a missing key gives null, and only
		// myChannels has a null check in this method.
		myChannels = (ArrayList<Channel>) ChannelListManager.getInstance().getChannelMap().get("channel_my");
		moreChannels = (ArrayList<Channel>) ChannelListManager.getInstance().getChannelMap().get("channel_more");
		activityChannels = (ArrayList<Channel>) ChannelListManager.getInstance().getChannelMap().get("channel_activity");
		lastChannelId = ChannelListManager.getInstance().getDataId();

		myChannelAdapter = new MyChannelAdapter(myChannels);
		moreChannelAdapter = new MoreChannelAdapter(moreChannels);
		myChannelGrid.setAdapter(myChannelAdapter);
		moreChannelGrid.setAdapter(moreChannelAdapter);

		// When the caller's list differs, the adapter is marked changed and the selection is
		// remapped by id. Example: original [A,B,C] with index 1 (B) and current [C,B] gives 1; if
		// B's id is empty or no longer present, the result is 0. selectedPosition must be a valid
		// index into originalChannels.
		if (originalChannels != null && !originalChannels.equals(myChannels))
		{
			myChannelAdapter.setChannelChanged(true);

			String key = originalChannels.get(selectedPosition).id;
			int size = myChannels == null ? 0 : myChannels.size();
			selectedPosition = 0;
			if (!TextUtils.isEmpty(key))
			{
				for (int i = 0; i < size; i++)
				{
					if (key.equals(myChannels.get(i).id))
					{
						selectedPosition = i;
						break;
					}
				}
			}
		}

		myChannelAdapter.setSelectedPosition(selectedPosition);
		myChannelAdapter.notifyDataSetChanged();
	}

	@Override
	public void onNavigationClick(View view)
	{
		closeFragment();
	}

	private void bindListeners()
	{
		// Delete mode is toggled only while idle, but the click event is recorded on every press.
		editButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (!isBusy())
				{
                    boolean isInDeleteMode = myChannelGrid.isDeleteMode();
					BEvent.event(isInDeleteMode ? "channel-done" : "channel-edit");
					myChannelGrid.setDeleteMode(!isInDeleteMode);
				}
				EventMapData event = new EventMapData();
				event.page_type = "all_channel";
				event.cli_res_type = "edit";
				Util.clickEvent(event);
			}
		});
		
		// The grid reports edit-state changes, and updateEditState keeps the button and hint text
		// in step with them.
		myChannelGrid.setOnEditStateChangedListener(new DraggableGridView.OnEditStateChangedListener()
		{
			@Override
			public void onEditStateChanged(boolean isEditing)
			{
				updateEditState(isEditing);
			}
		});
		
		myChannelGrid.setOnDragHappenedListener(new DraggableGridView.OnDragHappenedListener(){

			@Override
			public void onDragHappened(boolean changed) {
				// Records whether the finished drag changed the order; a later drag can reset this
				// to false.
				channelsChanged = changed;
			}

			@Override
			public void onChannelMoved(int position) {
				try {
					EventMapData event = new EventMapData();
					event.page_type = "all_channel";
					event.cli_res_type = "move";
					event.cli_res_name = myChannelAdapter.getChannel(position).name;
					Util.clickEvent(event);
				} catch (Throwable e) {
				}
				
			}
			
		});

		myChannelGrid.setOnItemClickListener(this);
		moreChannelGrid.setOnItemClickListener(this);

		// Hardware layers are used only from Jelly Bean on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			hardwareLayerEnabled = true;
		}
	}

	/**切换我的频道的编辑状态*/
	private void updateEditState(boolean isEditing)
	{
		// The button and hint text swap together; refreshItems redraws the grid after the
		// adapter's editing flag changes.
		editButton.setText(isEditing ? getResources().getString(R.string.channel_editing_finish) : 
			getResources().getString(R.string.channel_editing));
		operationText.setText(isEditing ? getResources().getString(R.string.channel_drag_order) : 
			getResources().getString(R.string.channel_change));
		myChannelAdapter.setEditing(isEditing);
		myChannelGrid.refreshItems();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Taps within 100 ms of the previous one, or while busy, are ignored; the grid's id
		// decides the action.
		if (!Util.inQuickClick(100) && !isBusy())
		{
			switch (parent.getId())
			{
			// A tap in the more grid always moves that channel into my grid.
			case R.id.grid_add_channel:
				animateToMyChannel(parent, view, position);
				try {
					EventMapData event = new EventMapData();
					event.page_type = "all_channel";
					event.cli_res_type = "freq";
					event.cli_res_name = moreChannelAdapter.getChannel(position).name;
					event.block_type = "tab";
					event.block_name= "添加更多频道";
					Util.clickEvent(event);
				} catch (Throwable e) {
				}
				
				break;
			case R.id.grid_my_channel:
				if (myChannelGrid.isDeleteMode())
				{
					// Only editable channels leave my grid in delete mode; a non-editable channel,
					// or any tap outside delete mode, selects the channel and closes.
					if (myChannelAdapter.getChannel(position).isEditable)
					{
						animateToMoreChannel(parent, view, position);
						break;
					}
				}
				try {
					EventMapData event = new EventMapData();
					event.page_type = "all_channel";
					event.cli_res_type = "freq";
					event.cli_res_name = myChannelAdapter.getChannel(position).name;
					event.block_type = "tab";
					event.block_name = "切换频道";
					Util.clickEvent(event);
				} catch (Throwable e) {
				}
				
				// Stored in the adapter first because closeFragment reads the selection from there
				// for the listener.
				myChannelAdapter.setSelectedPosition(position);
				closeFragment();
				break;
			}
		}
	}

	/**动画：从我的频道到更多频道*/
	private void animateToMoreChannel(AdapterView<?> parent, View view, int position)
	{
		// Hides the edit mark and resets the text colour of the leaving item, and makes the grid
		// draw it on top so it stays visible over its neighbours while it slides.
		if (!isBusy())
		{
			channelsChanged = true;
			Channel channel = (Channel) parent.getAdapter().getItem(position);

			view.findViewById(R.id.iv_editing).setVisibility(View.INVISIBLE);
			((TextView) view.findViewById(R.id.tv_channel)).setTextColor(APP.getResources().getColor(R.color.color_common_text_primary));

			myChannelGrid.setDrawingTopPosition(position);
			myChannelGrid.invalidate();

			int[] startLocation = new int[2];
			int[] endLocation = new int[2];
			view.getLocationInWindow(startLocation);
			// The target is the slot just after the last item in the more grid.
			computeEndLocation(moreChannelGrid, endLocation);
			startChannelMoveAnimation(myChannelGrid, view, position, channel, startLocation, endLocation, getTranslateOffset(true), true);
			// The same offset drives both the item and the container so that they stay aligned.
			animateContainerShift(getTranslateOffset(true), true);
		}
	}

	/**动画：从更多频道到我的频道*/
	private void animateToMyChannel(AdapterView<?> parent, View view, int position)
	{
		if (!isBusy())
		{
			channelsChanged = true;
			Channel channel = (Channel) parent.getAdapter().getItem(position);
			// The edit mark on the arriving item matches my grid's delete mode so that it lands
			// looking like its new neighbours.
			view.findViewById(R.id.iv_editing).setVisibility(myChannelGrid.isDeleteMode() ? View.VISIBLE : View.INVISIBLE);
			view.findViewById(R.id.iv_tag).setVisibility(View.INVISIBLE);;
			int[] startLocation = new int[2];
			int[] endLocation = new int[2];
			view.getLocationInWindow(startLocation);
			computeEndLocation(myChannelGrid, endLocation);
			startChannelMoveAnimation(moreChannelGrid, view, position, channel, startLocation, endLocation, getTranslateOffset(false), false);
			animateContainerShift(getTranslateOffset(false), false);
		}
	}

	/**启动频道的移动动画*/
	private void startChannelMoveAnimation(final GridView gridView, final View moveView, final int position, final Channel channel, int[] startLocation, int[] endLocation, int translate, final boolean addToMoreChannel)
	{
		// On end, the list update is posted to the handler; isAnimating is cleared only 20 ms
		// after the next pre-draw, so the new layout is drawn before taps are accepted again.
		AnimatorListenerAdapter listener = new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				myChannelGrid.setIsToOtherGridAnimating(true);
			}

			@Override
			public void onAnimationEnd(Animator animation) {
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // The item is removed by its original position from the source adapter and
                        // appended to the target adapter, matching the slot computeEndLocation
                        // aimed at.
                        if (addToMoreChannel) {
                            myChannelAdapter.removeChannel(position);
                            moreChannelAdapter.addChannel(channel);
                        } else {
                            moreChannelAdapter.removeChannel(position);
                            myChannelAdapter.addChannel(channel);
                        }
                        myChannelAdapter.notifyDataSetChanged();
                        moreChannelAdapter.notifyDataSetChanged();
                        myChannelGrid.setIsToOtherGridAnimating(false);
                        final ViewTreeObserver observer = myChannelGrid.getViewTreeObserver();
                        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                            @Override
                            public boolean onPreDraw() {
                                observer.removeOnPreDrawListener(this);
                                getHandler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        isAnimating = false;
                                    }
                                }, 20);
                                return true;
                            }
                        });
                    }
                });
			}
		};

		// Starts from the view's current translation and targets the difference in window
		// positions.
		float curTranslationX = moveView.getTranslationX();
		float curTranslationY = moveView.getTranslationY();
		float translationX = endLocation[0] - startLocation[0];
		float translationY = endLocation[1] - startLocation[1];
		// The container shift moves the more grid by translate over the same 400 ms. An item
		// entering it adds translate to land where the slot will be, and an item leaving it
		// subtracts translate to cancel its parent's motion.
		if (addToMoreChannel)
		{
			translationY += translate;
		}
		else
		{
			translationY -= translate;
		}
		ObjectAnimator translateX = ObjectAnimator.ofFloat(moveView, "translationX", new float[] { curTranslationX, translationX });
		ObjectAnimator translateY = ObjectAnimator.ofFloat(moveView, "translationY", new float[] { curTranslationY, translationY });

		translateY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// 解决在API 18之前，从myChannelGrid拖到moreChannelGrid的最后一行的情况下，动画无法形成的问题。
				if (Build.VERSION.SDK_INT < 18) {
					if (moveView.getY() > gridView.getHeight() - moveView.getHeight() || !addToMoreChannel) {
						moveView.invalidate();
						gridView.invalidate();
					}
				}
			}
		});
	   
		AnimatorSet localAnimatorSet = new AnimatorSet();
		localAnimatorSet.playTogether(translateX, translateY);

		int[] itemTargetLocation = new int[2];
		LinkedList<Animator> localLinkedList = new LinkedList<Animator>();
		// Every item after the removed one slides back one slot in a 4-column layout: x =
		// ((p-1)%4)*(w+hSpacing) and y = ((p-1)/4)*(h+vSpacing). Example: removing position 2 from
		// 6 items moves 3, 4 and 5 into slots 2, 3 and 4, with item 5 wrapping to column 0 of row
		// 1.
		int moveCount = gridView.getCount() - 1 - position;
		for (int i = 0; i < moveCount; ++i)
		{
			int movePosition = position + 1 + i;
			View itemView = gridView.getChildAt(movePosition);

			itemTargetLocation[0] = ((movePosition - 1) % 4) * (gridView.getChildAt(position).getWidth() + GridSpacing.horizontalSpacing);
			itemTargetLocation[1] = ((movePosition - 1) / 4) * (gridView.getChildAt(position).getHeight() + GridSpacing.verticalSpacing);

			ObjectAnimator itemTranslateX = ObjectAnimator.ofFloat(itemView, "x", new float[] { itemTargetLocation[0] });
			ObjectAnimator itemTranslateY = ObjectAnimator.ofFloat(itemView, "y", new float[] { itemTargetLocation[1] });
			AnimatorSet animatorset = new AnimatorSet();
			animatorset.playTogether(itemTranslateX, itemTranslateY);
			localLinkedList.add(animatorset);
		}
		// The moving item plays together with the sliding items under one interpolator and
		// duration.
		localLinkedList.add(localAnimatorSet);

		AnimatorSet as = new AnimatorSet();
		as.addListener(listener);
		as.playTogether(localLinkedList);
		// Set before start so that taps arriving during the animation are refused by isBusy.
		isAnimating = true;
		as.setInterpolator(new AccelerateDecelerateInterpolator());

		as.setDuration(400);
		as.start();
	}

	/**
	 * 获取频道平移的高度
	 */
	public int getTranslateOffset(boolean addItemToMoreChannel)
	{
		// Non-zero only when a move changes the number of rows in my grid. Adding with a count of
		// 8 opens a third row, so the result is +(vSpacing + more-item height). Removing with a
		// count of 9 drops a row, so the result is -(vSpacing + my-item height). Otherwise the
		// result is 0.
		int translateY;
		if ((!addItemToMoreChannel && ((myChannelGrid.getCount()) % 4 == 0)) || (addItemToMoreChannel && ((myChannelGrid.getCount() % 4) == 1)))
		{
			if (addItemToMoreChannel)
			{
				translateY = -(GridSpacing.verticalSpacing + myChannelGrid.getChildAt(0).getHeight());
			}
			else
			{
				translateY = GridSpacing.verticalSpacing + moreChannelGrid.getChildAt(0).getHeight();
			}
		}
		else
		{
			translateY = 0;
		}

		return translateY;
	}
	
	/**我的频道及更多频道外层父容器的位置平移动画*/
	private void animateContainerShift(int verticalSpacing, final boolean isAddToMoreChannel)
	{
		// A zero offset skips the shift entirely, so this method leaves isAnimating alone in that
		// case.
		if (verticalSpacing != 0)
		{

			Animator.AnimatorListener listener = new AnimatorListenerAdapter()
			{

				@Override
				public void onAnimationEnd(Animator animation)
				{
					// The hardware layer is added only for moves into the more grid and is removed
					// when the shift ends.
					if (hardwareLayerEnabled && isAddToMoreChannel)
					{
						moreChannelContainer.setLayerType(View.LAYER_TYPE_NONE, null);
					}
					// After 100 ms the temporary translation is swapped for a real topMargin taken
					// from my grid's new height; translationY is reset so the two do not add up.
					getHandler().postDelayed(new Runnable() {		
						@Override
						public void run() {
							RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) moreChannelContainer.getLayoutParams();
							rlp.topMargin = userChannelContainer.getHeight();
							moreChannelContainer.setLayoutParams(rlp);
							moreChannelContainer.setTranslationY(0);
						}
					}, 100);
				}

				@Override
				public void onAnimationStart(Animator animation)
				{
					if (hardwareLayerEnabled && isAddToMoreChannel)
					{
						moreChannelContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
					}
					isAnimating = true;
				}
				
			};
			// Animating from the current translation lets a shift that has not finished add to the
			// new one.
			float currentTranslationY = moreChannelContainer.getTranslationY();

			moreChannelContainer.animate().translationY(currentTranslationY + verticalSpacing).setDuration(400).setListener(listener).start();
		}
	}
	
	/**数组参数数据为输入目标控件的位置信息*/
	public void computeEndLocation(GridView gridView, int[] endLocation)
	{
		// Finds the window position of the slot after the last item in a 4-column grid. A count
		// that is a multiple of 4 puts the last item in column 3, so the target wraps three
		// columns left and one row down. Otherwise it is one column to the right; for example,
		// with 6 items the target is column 2 of row 1. An empty grid uses the grid's own origin.
		if (gridView.getCount() != 0)
		{
			if (gridView.getChildAt(gridView.getCount() - 1) != null)
			{
				gridView.getChildAt(gridView.getCount() - 1).getLocationInWindow(endLocation);
			}
			if (gridView.getCount() % 4 == 0)
			{
				endLocation[0] -= (gridView.getChildAt(0).getWidth() + GridSpacing.horizontalSpacing) * 3;
				endLocation[1] += gridView.getChildAt(0).getHeight() + GridSpacing.verticalSpacing;
			}
			else
			{
				endLocation[0] += gridView.getChildAt(0).getWidth() + GridSpacing.horizontalSpacing;
			}
		}
		else
		{
			gridView.getLocationInWindow(endLocation);
		}
	}

	public void saveChannels()
	{
		// Nothing is written unless the adapter reports a change.
		if (myChannelAdapter.isChannelChanged())
		{
			ChannelListBean channelListBean = new ChannelListBean();
			if (myChannels == null)
			{
				// With a null list only the user JSON is encoded, and channelIdsJson stays unset.
				channelListBean.userChannelsJson = ChannelJsonEncoder.channelsToJson(null, 0);
			}
			else
			{
				// Encodes a copy of my list with type 0 and, in the same order, a JSON list of its
				// ids.
				ArrayList<Channel> mUserChannelList = new ArrayList<Channel>(myChannels);
				channelListBean.userChannelsJson = ChannelJsonEncoder.channelsToJson(mUserChannelList, 0);
				
				ArrayList<String> chanelIds = new ArrayList<String>();
				for(int i=0;i<mUserChannelList.size();i++)
				{
					chanelIds.add(mUserChannelList.get(i).id);
				}
				channelListBean.channelIdsJson = ChannelJsonEncoder.idsToJson(chanelIds);
			}
			// The copy followed by retainAll keeps the activity channels that are now in the more
			// list, matched by Channel.equals.
			ArrayList<Channel> acturalActivities = new ArrayList<Channel>(activityChannels);
			acturalActivities.retainAll(moreChannels);
			channelListBean.activityChannelsJson = ChannelJsonEncoder.channelsToJson(activityChannels, 2);
			channelListBean.activityGarbageJson = ChannelJsonEncoder.channelsToJson(acturalActivities, 2);
			channelListBean.moreChannelsJson = ChannelJsonEncoder.channelsToJson(moreChannels, 1);
			// The timestamp is in seconds.
			channelListBean.timestamp = System.currentTimeMillis() / 1000;
			
			// hasPrefer stays true only if no move or drag change happened in this session.
			if(ChannelListManager.hasPrefer){ChannelListManager.hasPrefer=!channelsChanged;}
			LOG.I("postChannelList", "saveChannels: " + channelListBean.channelIdsJson);
			ChannelListManager.getInstance().syncChannelData(channelListBean);
		}
	}

	/**主界面是否忙*/
	private boolean isBusy() {
		// Busy while a move animation runs or while the user drags inside my grid.
		return isAnimating || myChannelGrid.isDragging();
	}


	@Override
	public boolean onBackPress() {
		// Back first leaves delete mode when idle; otherwise it asks to close. It always returns
		// true, and closeFragment does nothing while busy.
		if (myChannelGrid != null && myChannelGrid.isDeleteMode() && !isBusy()) {
			myChannelGrid.setDeleteMode(false);
		} else {
			closeFragment();
		}
		return true;
	}

	public void setCloseListener(ChannelCloseListener closeListener)
	{
		this.closeListener = closeListener;
	}

	@Override
	protected int onCreateAnimation(boolean enter)
	{
		// Slides in from the bottom on enter and uses the options-panel exit animation on exit.
		return enter ? R.anim.push_bottom_in : R.anim.options_panel_exit;
	}

	public void closeFragment()
	{
		// Close requests made while busy are dropped. Otherwise the listener is notified before
		// saving, and finish runs last.
		if (!isBusy())
		{
			if (closeListener != null)
			{
				closeListener.onChannelsClosed(myChannels, myChannelAdapter.getSelectedPosition(), myChannelAdapter.isChannelChanged());
			}
			
			saveChannels();
			
			finish();
		}
	}

	/**
	 * Implemented by the caller to receive the outcome of the session when the manager closes.
	 */
	public interface ChannelCloseListener
	{
		/**
		 * 频道列表关闭时的回调接口
		 * 
		 * @param channels
		 *            我的频道列表
		 * @param newSelectedPosition
		 *            当期选择的频道索引
		 * @param isChannelChanged
		 *            我的频道列表是否有改变
		 */
		void onChannelsClosed(ArrayList<Channel> channels, int newSelectedPosition, boolean isChannelChanged);
	}

}
