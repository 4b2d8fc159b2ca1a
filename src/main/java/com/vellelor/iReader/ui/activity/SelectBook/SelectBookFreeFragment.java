/*
 * Shows a five-second skip countdown next to a select button; tapping the select button, tapping
 * the countdown, and the countdown running out each call the presenter's onSkip.
 */
package com.vellelor.iReader.ui.activity.SelectBook;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.iReader.shiguang.R;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

public class SelectBookFreeFragment extends BaseFragment<SelectBookFreePresenter> implements View.OnClickListener {

    private TextView skipText;
    private CountDownTimer countDownTimer;

    public SelectBookFreeFragment() {
        // The presenter is created in the constructor, so mPresenter is ready before onCreateView
        // runs.
        setPresenter(new SelectBookFreePresenter(this));
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.select_book_free_fragment, container, false);
        Button btnSelect = rootView.findViewById(R.id.btn_select);
        // Its top margin is set to 15 dp, plus the status bar height when the screen is immersive.
        skipText = rootView.findViewById(R.id.tv_down_time);

        ((RelativeLayout.LayoutParams) skipText.getLayoutParams()).topMargin = getIsImmersive() ? PluginRely.getStatusBarHeight() + Util.dipToPixel(PluginRely.getAppContext(), 15) : Util.dipToPixel(PluginRely.getAppContext(), 15);

        skipText.setText("跳过 5s");
        skipText.setOnClickListener(this);
        btnSelect.setOnClickListener(this);
        // Ticks each second over five seconds; onTick rounds up, so 4200 ms left shows 5s and 3900
        // ms shows 4s.
        countDownTimer = new CountDownTimer(5000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                skipText.setText("跳过 " + ((int) Math.ceil(millisUntilFinished / 1000f)) + "s");
            }

            @Override
            public void onFinish() {
                mPresenter.onSkip();
            }
        };
        countDownTimer.start();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Cancelling keeps onFinish from calling the presenter after the view is gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_select:
                // Repeated quick taps are ignored.
                if (!Util.inQuickClick())
                    mPresenter.onSkip();
                break;
            case R.id.tv_down_time:
                // The timer is cancelled first so that its onFinish does not call onSkip a second
                // time.
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                mPresenter.onSkip();
                break;
            default:
                break;
        }
    }
}
