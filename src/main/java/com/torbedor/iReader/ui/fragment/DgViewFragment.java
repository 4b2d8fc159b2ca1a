/*
 * Shows a list of debug text blocks, each a padded TextView followed by a thin divider, starting
 * with the ad tracker's debug info and then calling the presenter's loadInfo. Long-pressing any
 * block copies its text to the clipboard. Row dimensions are computed in onCreate, before
 * onViewCreated finds the container and adds the first row.
 */
package com.torbedor.iReader.ui.fragment;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.iReader.shiguang.R;
import com.torbedor.iReader.adThird.GdtActionTracker;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.hotfix.Plug_Manifest;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.DgViewPresenter;

public class DgViewFragment extends BaseFragment<DgViewPresenter> implements View.OnLongClickListener {

	private LinearLayout contentLayout;
	/**
	 * Pixel sizes converted from 5dp of padding and a 0.5dp divider height, set once in onCreate.
	 */
	int padding;
	int lineHeight;

	public DgViewFragment() {
		DgViewPresenter presenter = new DgViewPresenter(this);
		setPresenter(presenter);
	}

	@Override
	public void assembleToolbar() {
		mToolbar.setTitle("PluginInfo");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initDimens();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_dg_view, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		contentLayout = (LinearLayout) findViewById(R.id.dg_view_content_layout);
		// The tracker text is added before loadInfo is called, so it sits above anything appended
		// after it.
		addText(GdtActionTracker.getDebugInfo());
		mPresenter.loadInfo();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private void initDimens() {
		padding = Util.dipToPixel(getActivity(), 5);
		lineHeight = Util.dipToPixel(getActivity(), 0.5f);
	}

	/**
	 * Null or empty text adds nothing, so no blank row or stray divider appears.
	 */
	public void addText(String manifest) {
		if (!TextUtils.isEmpty(manifest)) {
			TextView textView = new TextView(getActivity());
			textView.setPadding(padding, padding, padding, padding);
			textView.setText(manifest);
			textView.setOnLongClickListener(this);
			contentLayout.addView(textView);
			View line = new View(getActivity());
			line.setBackgroundResource(R.drawable.drawable_common_divide_line);
			contentLayout.addView(line, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, lineHeight));
		}
	}

	/**
	 * Uses the same row layout as addText, with the text taken from the manifest's toString and no
	 * emptiness check.
	 */
	public void addManifest(Plug_Manifest manifest) {
		TextView textView = new TextView(getActivity());
		textView.setPadding(padding, padding, padding, padding);
		textView.setText(manifest.toString());
		textView.setOnLongClickListener(this);
		contentLayout.addView(textView);
		View line = new View(getActivity());
		line.setBackgroundResource(R.drawable.drawable_common_divide_line);
		contentLayout.addView(line, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, lineHeight));
	}

	@Override
	public boolean onLongClick(View v) {
		// Only the TextViews built in this class register this listener, so the cast holds;
		// returning true consumes the long press.
		String text = ((TextView) v).getText().toString();
		ClipboardManager cm = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setText(text);
		Vibrator vibrator = (Vibrator) APP.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
		// A 30 ms vibration plus a toast confirms the copy.
		vibrator.vibrate(30);
		APP.showToast("文本已复制到粘贴板");
		return true;
	}
}
