/*
 * Builds the discover tab: a scrolling list of item rows that the presenter supplies through
 * showItems, under a themed header and an audio play entry. The root view is inflated once and
 * reused on later onCreateView calls, while the theme is reapplied on every view creation and
 * theme change. A resumed flag, set in onResume and cleared in onPause, gates item clicks; a click
 * clears the row's badges and hands the item data to the presenter. Each row's red point or
 * right-hand text comes from updateFocus, which asks the presenter whether the item's focus is
 * still active.
 */
package com.torbedor.iReader.ui.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.vellelor.iReader.shiguang.R;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.discover.DiscoverData;
import com.torbedor.iReader.discover.LineItemData;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.DiscoverPresenter;
import com.torbedor.iReader.ui.view.WaveDrawable;
import com.torbedor.iReader.ui.view.discover.DiscoverItemLineView;
import com.torbedor.iReader.ui.view.widget.ItemLineView;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;

import trends.TrendsHelper;

/**
 * 发现界面
 */
public class DiscoverFragment extends BaseFragment<DiscoverPresenter> implements OnThemeChangedListener, ItemLineView.OnItemListener {

	private View rootView;
	private ScrollView scrollView;
	private View titleView;
	private View scrollContent;
	private PlayTrendsView playEntry;
	private ViewGroup contentContainer;
	/**
	 * True only between onResume and onPause; clicks that arrive outside that window are ignored.
	 */
	private boolean resumed;

	public DiscoverFragment() {
		DiscoverPresenter presenter = new DiscoverPresenter(this);
		setPresenter(presenter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reusing rootView keeps the views and the play entry registration from being set up again
		// when the view is recreated.
		boolean inflated = rootView == null;
		if (inflated) {
			rootView = inflater.inflate(R.layout.fragment_discover, container, false);
			scrollView = (ScrollView) rootView.findViewById(android.support.design.R.id.scrollView);
			titleView = rootView.findViewById(R.id.tv_discover);
			scrollContent = rootView.findViewById(R.id.scroll_content);
			playEntry = (PlayTrendsView) rootView.findViewById(R.id.audio_playentry_discover);
			// Registered here and unregistered in onDestroy, so the pair spans the fragment's
			// whole life rather than each view.
			TrendsHelper.register(playEntry);
			contentContainer = (ViewGroup)rootView.findViewById(R.id.content);
		}
		// The status bar height is added once, when the root view is inflated.
		if (inflated && ((ActivityBase) getActivity()).isTransparentStatusBarAble()) {
			scrollView.setPadding(scrollView.getPaddingLeft(), scrollView.getPaddingTop() + Util.getStatusBarHeight(), scrollView.getPaddingRight(), scrollView.getPaddingBottom());
		}
		applyTheme();
		return rootView;
	}

	private void applyTheme() {
		scrollContent.setBackgroundDrawable(ThemeUtil.getContentBackground());
		// The theme's waveAnimate flag selects an animated WaveDrawable in the theme wave colour;
		// otherwise the theme's static header drawable is used.
		Drawable drawable = ThemeManager.getInstance().getBoolean(R.bool.waveAnimate) ? new WaveDrawable(ThemeManager.getInstance().getColor(R.color.theme_wave_color)) :
				ThemeManager.getInstance().getDrawable(R.drawable.scroll_header_background);
		// On API 19 and below, the header is switched to a software layer before its drawable is
		// set.
		if (Build.VERSION.SDK_INT <= 19) {
			ViewCompat.setLayerType(titleView, ViewCompat.LAYER_TYPE_SOFTWARE, null);
		}
		titleView.setBackgroundDrawable(drawable);
	}

	@Override
	public void onThemeChanged(boolean recreatedWhenSkinChanged) {
		super.onThemeChanged(recreatedWhenSkinChanged);
		applyTheme();
	}

	@Override
	public void onPause() {
		super.onPause();
		resumed = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only an animated header needs restarting; a static drawable is left as it is.
		if (titleView.getBackground() != null && titleView.getBackground() instanceof WaveDrawable) {
			((WaveDrawable) titleView.getBackground()).startWave();
		}
		resumed = true;
	}

	@Override
	public void onDestroy() {
		TrendsHelper.unregister(playEntry);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// The tag must be the LineItemData set in addItem, because the presenter acts on that
		// data.
		if (resumed && v instanceof ItemLineView && v.getTag() != null && v.getTag() instanceof LineItemData) {
			// Badges and right text are cleared before the presenter handles the click, so the row
			// no longer shows its hint.
			resetItem((ItemLineView) v);
			mPresenter.onItemClick((LineItemData)v.getTag());
		}
	}

	@Override
	public void onItemSwitched(View view, boolean selected) {

	}

	public void showItems(DiscoverData data) {
		// Clearing first makes each call a full replacement, and every item, the last one
		// included, is followed by a divider.
		contentContainer.removeAllViews();
		for(LineItemData item : data.items) {
			addItem(item);
			addDivider();
		}
	}

	private void addItem(LineItemData data) {
		DiscoverItemLineView itemView = new DiscoverItemLineView(getActivity());
		itemView.setTitle(data.title);
		// A non-empty icon string wins: a transparent placeholder is set and the icon is loaded
		// from that string. A non-zero resId is used next, and otherwise the icon slot stays
		// transparent.
		if(!TextUtils.isEmpty(data.icon)) {
			itemView.setIconDrawable(new ColorDrawable(Color.TRANSPARENT));
			itemView.setLeftIcon(data.icon);
		}else if (data.resId != 0){
			itemView.setIconDrawable(getResources().getDrawable(data.resId));
		}else {
			itemView.setIconDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		itemView.setContentDescription("ceshiyixiaha");
		itemView.setArrowDrawable(getResources().getDrawable(R.drawable.arrow_next));
		itemView.setTag(data);
		itemView.setOnItemListener(this);
		// The key comes from the presenter; an empty key leaves the badge and right text as the
		// new view created them.
		updateFocus(itemView, data.focus, mPresenter.resolveKey(data));
		// Rows are 60dp tall with 20dp of horizontal padding.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Util.dipToPixel2(getActivity(), 60));
		itemView.setPadding(Util.dipToPixel2(getActivity(), 20), 0, Util.dipToPixel2(getActivity(), 20), 0);

		addThemeView(itemView, "background", R.drawable.theme_item_bg_selector);
		addThemeView(itemView);
		contentContainer.addView(itemView, params);
	}

	private void addDivider() {
		View lineView = new View(getActivity());
		lineView.setBackgroundResource(R.drawable.drawable_common_divide_line);
		// The divider is one pixel tall and inset 15dp on each side.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
		params.leftMargin = Util.dipToPixel2(getActivity(), 15);
		params.rightMargin = Util.dipToPixel2(getActivity(), 15);
		contentContainer.addView(lineView, params);
	}

	public void updateFocus(DiscoverItemLineView view, LineItemData.Focus focus, String key) {
		if (!TextUtils.isEmpty(key)) {
			// The result is written back into the item's focus object, so later reads of
			// data.focus see the updated state.
			focus.active = mPresenter.checkFocus(key, focus);
			if (!focus.active) {
				view.setNewRedPointVisibility(false);
				view.setRightText("");
				return;
			} else if ("focus_style_3".equals(focus.style)) {
				view.setNewRedPointVisibility(true);
				view.setRightText("");
				return;
			} else if ("focus_style_4".equals(focus.style)) {
				view.setNewRedPointVisibility(false);
				view.setRightText(focus.text);
				return;
			}else {
				view.setNewRedPointVisibility(false);
				view.setRightText("");
				return;
			}
		}
	}

	private void resetItem(ItemLineView view) {
		view.clearBadges();
		view.setRightText("");
	}

	public void scrollToTop() {
		scrollView.scrollTo(0, 0);
	}
}
