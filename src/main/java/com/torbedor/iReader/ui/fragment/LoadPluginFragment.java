/*
 * Shows a loading screen with an animated ball progress bar and status text while the presenter
 * works, plus an error view that retries when tapped.
 */
package com.torbedor.iReader.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellelor.iReader.shiguang.R;
import com.torbedor.iReader.ui.extension.view.BallProgressBar;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.LoadPluginPresenter;

public class LoadPluginFragment extends BaseFragment<LoadPluginPresenter> {

	private BallProgressBar progressBar;
	private TextView progressText;
	private View errorView;

	public static LoadPluginFragment newInstance(String url) {
		Bundle b = new Bundle();
		b.putString("url", url);
		// Wraps the url in a bundle under the key url and delegates to the bundle factory.
		return newInstance(b);
	}

	public static LoadPluginFragment newInstance(Bundle extras) {
		LoadPluginFragment f = new LoadPluginFragment();
		Bundle b = new Bundle();
		// Copying into a new bundle keeps the caller's bundle separate from the fragment's
		// arguments.
		b.putAll(extras);
		f.setArguments(b);
		return f;
	}

	public LoadPluginFragment() {
		setPresenter(new LoadPluginPresenter(this));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.pluginfragment_layout, null);
		progressBar = (BallProgressBar) view.findViewById(R.id.loading_progressBar);
		progressBar.startBallAnimation();
		progressText = (TextView) view.findViewById(R.id.progress);
		errorView = view.findViewById(R.id.error);
		return view;
	}

	public void showProgress(String text) {
		// Calls made before onCreateView find no text view and are dropped.
		if (progressText != null) {
			progressText.setText(text);
		}
	}

	public void showError(final String action) {
		progressBar.setVisibility(View.GONE);
		progressBar.stopBallAnimation();
		errorView.setVisibility(View.VISIBLE);
		// Each call replaces the click listener, so a retry always uses the action from the latest
		// error; the tap restores the progress state before asking the presenter to retry.
		errorView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				errorView.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				progressBar.startBallAnimation();
				mPresenter.retry(action);
			}
		});
	}

}
