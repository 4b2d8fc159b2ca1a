/*
 * Lets the user pick a server URL type and a topic mode, and optionally set a channel, inner
 * version, simulate channel and custom host, then saves or resets them through the presenter. The
 * presenter holds the current values. onViewCreated finds the views and registers the group
 * listeners before bindViews fills them in, so checking a radio button there runs onCheckedChanged
 * and sets the matching layout visibility. A URL type change stays in the presenter until the
 * commit button calls saveConfig, while a topic mode change is written straight into the static
 * AppDgConfig field. Commit and reset both close the screen.
 */
package com.torbedor.iReader.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.vellelor.iReader.shiguang.R;
import com.torbedor.iReader.app.AppDgConfig;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.DgConfigPresenter;

public class DgConfigFragment extends BaseFragment<DgConfigPresenter> implements View.OnClickListener, RadioGroup
		.OnCheckedChangeListener {

	/**
	 * These three views are matched by identity in onClick to decide which action a click
	 * triggers.
	 */
	private View dgCommit;
	private View resetCommit;
	private View moreConfigTip;
	private TextView currentUrlType;
	private TextView currentInfo;
	private TextView currentPhpBase;

	private RadioButton switchSimulate;
	private RadioButton switchHuidu;
	private RadioButton switchFormal;

	private View simulateConfigLayout;
	private EditText simulateConfigEdit;
	private View channelConfigLayout;
	private EditText channelConfigEdit;
	private View innerVersionLayout;
	private EditText innerVersionEdit;

	private View customHostLayout;
	private EditText customHostEdit;

	private View checkTopicLayout;
	private RadioButton checkTopicDebug;
	private RadioButton checkTopicFormal;

	public DgConfigFragment() {
		DgConfigPresenter presenter = new DgConfigPresenter(this);
		setPresenter(presenter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_dgconfig, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// initViews must run first, because bindViews reads the fields it assigns and relies on
		// the group listeners already being registered.
		initViews();
		bindViews();
	}

	@Override
	public void assembleToolbar() {
		mToolbar.setTitle("DG环境配置");
	}

	private void initViews() {

		currentUrlType = (TextView) findViewById(R.id.current_urltype);
		currentPhpBase = (TextView) findViewById(R.id.current_php_base);
		currentPhpBase.getPaint().setFlags(4);
		currentInfo = (TextView) findViewById(R.id.current_info);
		moreConfigTip = findViewById(R.id.more_config_tip);
		resetCommit = findViewById(R.id.reset_commit);
		dgCommit = findViewById(R.id.dg_commit);
		dgCommit.setOnClickListener(this);
		moreConfigTip.setOnClickListener(this);
		resetCommit.setOnClickListener(this);

		// Both radio groups use this fragment as their listener, so onCheckedChanged tells them
		// apart only by the checked button id.
		RadioGroup mSwitchGroup = (RadioGroup) findViewById(R.id.switch_group);
		switchHuidu = (RadioButton) findViewById(R.id.switch_huidu);
		switchSimulate = (RadioButton) findViewById(R.id.switch_simulate);
		switchFormal = (RadioButton) findViewById(R.id.switch_formal);
		mSwitchGroup.setOnCheckedChangeListener(this);
		simulateConfigLayout = findViewById(R.id.simulate_confiture_layout);
		simulateConfigEdit = (EditText) findViewById(R.id.simulate_configure_edit);
		channelConfigLayout = findViewById(R.id.channel_confiture);
		channelConfigEdit = (EditText) findViewById(R.id.channnel_configure_edit);
		innerVersionLayout = findViewById(R.id.inner_version_config);
		innerVersionEdit = (EditText) findViewById(R.id.inner_version_edit);

		customHostLayout = findViewById(R.id.custom_host);
		customHostEdit = (EditText) findViewById(R.id.custom_host_edit);

		checkTopicLayout = findViewById(R.id.check_topic_layout);
		checkTopicDebug = (RadioButton) findViewById(R.id.check_topic_debug);
		checkTopicFormal = (RadioButton) findViewById(R.id.check_topic_fomal);
		RadioGroup topicGroun = (RadioGroup) findViewById(R.id.check_topic_group);
		topicGroun.setOnCheckedChangeListener(this);
	}

	private void bindViews() {
		// An empty or null phpBase hides the label instead of showing blank text.
		if (TextUtils.isEmpty(mPresenter.phpBase)) {
			currentPhpBase.setVisibility(View.GONE);
		} else {
			currentPhpBase.setText(mPresenter.phpBase);
		}
		currentInfo.setText("渠道：" + mPresenter.channel + "，内部版本号：" + mPresenter.innerVersion);
		// The label comes from the name table keyed by urlType, and only type 2 appends the
		// simulate channel suffix; for example, urlType 2 with simulateChannel 7 shows that type's
		// name followed by the suffix and 7. A value other than 1 to 3 checks no button.
		String urlType = mPresenter.urlTypeNames.get(mPresenter.urlType);
		switch (mPresenter.urlType) {
			case 1:
				switchHuidu.setChecked(true);
				break;
			case 2:
				switchSimulate.setChecked(true);
				urlType = urlType + "，通道号：" + mPresenter.simulateChannel;
				break;
			case 3:
				switchFormal.setChecked(true);
				break;
		}
		currentUrlType.setText(urlType);

		// Only modes 1 and 3 have buttons, so any other topicMode leaves both unchecked.
		switch (AppDgConfig.topicMode) {
			case 1:
				checkTopicDebug.setChecked(true);
				break;
			case 3:
				checkTopicFormal.setChecked(true);
				break;
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
			case R.id.switch_huidu:
				mPresenter.urlType = 1;
				simulateConfigLayout.setVisibility(View.GONE);
				// The custom host field appears only after the more-config tip has been tapped and
				// hidden, so for types 1 and 2 it stays hidden until then; type 3 always hides it.
				if (moreConfigTip.getVisibility() == View.GONE) {
					customHostLayout.setVisibility(View.VISIBLE);
				}

				break;
			case R.id.switch_simulate:
				mPresenter.urlType = 2;
				simulateConfigLayout.setVisibility(View.VISIBLE);
				if (moreConfigTip.getVisibility() == View.GONE) {
					customHostLayout.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.switch_formal:
				mPresenter.urlType = 3;
				simulateConfigLayout.setVisibility(View.GONE);
				customHostLayout.setVisibility(View.GONE);
				break;

			// The topic mode takes effect in the static config right away, without waiting for the
			// commit button.
			case R.id.check_topic_debug:
				AppDgConfig.topicMode = 1;
				break;
			case R.id.check_topic_fomal:
				AppDgConfig.topicMode = 3;
				break;
		}
	}

	@Override
	public void onClick(View v) {
		if (v == dgCommit) {
			// All four edit texts are passed even when their layouts are still hidden, so
			// saveConfig receives whatever they hold, possibly empty strings.
			mPresenter.saveConfig(simulateConfigEdit.getText().toString(), channelConfigEdit.getText().toString(),
					innerVersionEdit.getText().toString(), customHostEdit.getText().toString());
			finish();
		} else if (v == resetCommit) {
			mPresenter.resetConfig();
			finish();
		} else if (v == moreConfigTip) {
			// Revealing the advanced fields is one-way: the tip is hidden, and nothing here shows
			// it again.
			moreConfigTip.setVisibility(View.GONE);
			channelConfigLayout.setVisibility(View.VISIBLE);
			innerVersionLayout.setVisibility(View.VISIBLE);
			customHostLayout.setVisibility(View.VISIBLE);
			checkTopicLayout.setVisibility(View.VISIBLE);
		}
	}
}
