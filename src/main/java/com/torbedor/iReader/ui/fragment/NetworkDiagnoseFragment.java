/*
 * Runs a network diagnosis screen: the layout is inflated once and cached, then either a
 * no-network view is inflated from a stub, or the device, OS, network type and account rows are
 * filled in. Once the activity exists, a radar animation starts and, one second later, the
 * presenter is asked to diagnose. The presenter reports back through the public show* callbacks,
 * which fill the DNS, link and CDN rows with timing text and colors, and showDiagnoseResult ends
 * the animation. rootView and isFreshView are shared across lifecycle callbacks so that a reused
 * view is neither reset nor diagnosed again. Clicks handle retry, throttled screenshots, dialing a
 * support number and a rapid-tap gesture that opens DgConfigFragment.
 */
package com.torbedor.iReader.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.TextView;

import com.vellelor.iReader.shiguang.R;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppDgConfig;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.NetworkUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.NetworkDiagnoseActivity;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.NetworkDiagnosePresenter;
import com.torbedor.iReader.ui.view.networkDiagnose.DiagnoseScrollView;
import com.torbedor.iReader.ui.view.networkDiagnose.ShaderRotateView;

public class NetworkDiagnoseFragment extends BaseFragment<NetworkDiagnosePresenter> implements View.OnClickListener, NetworkDiagnosePresenter.IDiagnoseView {

    /**
     * Built from NetworkDiagnoseActivity's simple name rather than this fragment's, so log entries
     * from here appear under the activity's name.
     */
    public static final String TAG = NetworkDiagnoseActivity.class.getSimpleName();

    private DiagnoseScrollView scrollView;
    /**
     * Inflated at most once; after a successful inflate, netErrorView holds the inflated layout
     * and later no-network passes reuse that view instead of the stub.
     */
    private ViewStub netErrorViewStub;
    private TextView resultView;
    private TextView netTypeView;
    private TextView dnsCheckingView;
    private TextView linkCheckingView;
    private TextView cdnCheckingView;
    private TextView dnsResultView;
    private TextView linkResultView;
    private TextView cdnResultView;
    private TextView phoneBrandView;
    private TextView phoneOsView;
    private TextView usernameView;
    private TextView screenshotView;
    private TextView linkErrorView;
    private TextView cdnErrorView;

    private ShaderRotateView radarView;

    private View netErrorView; // 无网络时显示无网络布局
    private View rootView;
    /**
     * Time of the last accepted screenshot click, used by onClick to allow at most one screenshot
     * per 3 seconds; starting at 0 lets the first click through.
     */
    private long lastScreenshotTime;

    /**
     * Stays true only while onCreateView is inflating a new layout; false means the cached
     * rootView was returned, so onViewCreated and onActivityCreated leave its rows as they were
     * and start no new diagnosis.
     */
    private boolean isFreshView = true;

    /**
     * Together with lastTapTime, counts quick successive taps on the OS row for the debug gesture
     * in onClick.
     */
    private int tapCount = 0;
    private long lastTapTime = 0;

    /**
     * The presenter is created with this fragment as its view and then attached, so both sides
     * reference each other; onActivityCreated skips the diagnosis when mPresenter is null.
     */
    public static NetworkDiagnoseFragment newInstance() {
        NetworkDiagnoseFragment fragment = new NetworkDiagnoseFragment();
        NetworkDiagnosePresenter presenter = new NetworkDiagnosePresenter(fragment);
        fragment.setPresenter(presenter);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view tree and all view fields are set up only on the first call; later calls return
        // the same rootView and mark the view as not fresh.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_networkdiagose, container, false);
            scrollView = rootView.findViewById(R.id.diagnose_sv_network);
            netErrorViewStub = rootView.findViewById(R.id.diagnose_viewstub_net_error);
            resultView = rootView.findViewById(R.id.diagnose_tv_result);
            netTypeView = rootView.findViewById(R.id.diagnose_tv_net_type);
            dnsCheckingView = rootView.findViewById(R.id.dignose_tv_checking_1);
            linkCheckingView = rootView.findViewById(R.id.dignose_tv_checking_2);
            cdnCheckingView = rootView.findViewById(R.id.dignose_tv_checking_3);
            dnsResultView = rootView.findViewById(R.id.diagnose_tv_dns_result);
            linkResultView = rootView.findViewById(R.id.diagnose_tv_link_result);
            cdnResultView = rootView.findViewById(R.id.diagnose_tv_cdn_result);
            phoneBrandView = rootView.findViewById(R.id.diagnose_tv_phone_brand);
            phoneOsView = rootView.findViewById(R.id.diagnose_tv_phone_os);
            usernameView = rootView.findViewById(R.id.diagnose_tv_username);
            screenshotView = rootView.findViewById(R.id.diagnose_tv_screenshot);
            linkErrorView = rootView.findViewById(R.id.dignose_tv_checking_link_error);
            cdnErrorView = rootView.findViewById(R.id.dignose_tv_checking_cdn_error);
            radarView = rootView.findViewById(R.id.diagnose_radar);
            // Click listeners are attached only when inflating, since a reused rootView keeps
            // them.
            screenshotView.setOnClickListener(this);
            rootView.findViewById(R.id.diagnose_tv_customer).setOnClickListener(this);
        } else {
            isFreshView = false;
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (Device.getNetType() == -1) { // 无网展示无网布局
            scrollView.setVisibility(View.GONE);
            // On a later no-network pass the already inflated error view is shown again and its
            // retry button re-bound.
            if(netErrorView != null){
                netErrorView.setVisibility(View.VISIBLE);
                Button netErrotButton = netErrorView.findViewById(R.id.bt_net_error);
                netErrotButton.setOnClickListener(this);
            } else {
                // ViewStub.inflate throws if the stub is no longer in a view hierarchy; in that
                // case the stub is made visible instead and the error logged.
                try {
                    netErrorView = netErrorViewStub.inflate();
                    Button netErrotButton = netErrorView.findViewById(R.id.bt_net_error);
                    netErrotButton.setOnClickListener(this);
                } catch (Exception e) {
                    netErrorViewStub.setVisibility(View.VISIBLE);
                    Log.e(TAG, "[ErrorViewStub.inflate()]:: ", e);
                }
            }
        } else if (isFreshView) {
            if (netErrorViewStub != null) {
                netErrorViewStub.setVisibility(View.GONE);
            }

            if (netErrorView != null) {
                netErrorView.setVisibility(View.GONE);
            }

            // The error lines under the link and CDN rows start hidden; showLinkResponse and
            // showCdnResponse reveal them only for specific failures.
            scrollView.setVisibility(View.VISIBLE);
            linkErrorView.setVisibility(View.GONE);
            cdnErrorView.setVisibility(View.GONE);

            scrollView.setShaderRotateView(radarView);
            showNetworkInfo();
        }

        // Bound on every call, outside both branches, so the debug tap gesture is registered
        // whatever state the screen is in.
        phoneOsView.setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (isFreshView) {
            // Diagnosis starts only when the presenter exists, is not already running, and the
            // scroll view is visible, which onViewCreated ensures only when a network is present;
            // the screenshot button stays hidden until showDiagnoseResult shows it.
            if (mPresenter != null && scrollView != null && !mPresenter.isDiagnosing() && scrollView.getVisibility() == View.VISIBLE) { // 通过判断进行数据开始请求逻辑
                screenshotView.setVisibility(View.INVISIBLE);
                startChecking();
            } else {
                if (screenshotView != null) {
                    screenshotView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * 数据请求
     */
    private void startChecking() {
        // Every row goes back to its placeholder text and neutral color so that no result from an
        // earlier run remains while the new one is pending.
        dnsCheckingView.setText(APP.getString(R.string.diagnose_checking));
        dnsCheckingView.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));
        linkCheckingView.setText(APP.getString(R.string.diagnose_checking));
        linkCheckingView.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));
        cdnCheckingView.setText(APP.getString(R.string.diagnose_checking));
        cdnCheckingView.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));
        dnsResultView.setText(APP.getString(R.string.diagnose_result_tip));
        dnsResultView.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));
        linkResultView.setText(APP.getString(R.string.diagnose_result_tip));
        linkResultView.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));
        cdnResultView.setText(APP.getString(R.string.diagnose_result_tip));
        cdnResultView.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));
        resultView.setText(APP.getString(R.string.diagnose_result_tip));
        resultView.setTextColor(getResources().getColor(R.color.color_common_text_secondary));

        // The radar spins at once while the presenter call is posted 1000 ms later on the app's
        // current handler.
        radarView.startRotate();
        APP.getCurrHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mPresenter.startDiagnose();
            }
        }, 1000);
    }

    /**
     * 设置手机相关信息
     */
    @SuppressLint("SetTextI18n")
    private void showNetworkInfo() {
        String netType = NetworkUtil.getNetTypeName(APP.getAppContext());
        // An empty type name shows the unknown-network label; otherwise the prefix is joined to
        // the name.
        netTypeView.setText(TextUtils.isEmpty(netType) ? APP.getString(R.string.diagnose_unknown_net_type) : APP.getString(R.string.diagnose_net_type_prefix) + netType);
        phoneBrandView.setText(APP.getString(R.string.diagnose_phone_brand) + DeviceInfor.mModelNumber);
        phoneOsView.setText(APP.getString(R.string.diagnose_phone_os) + Build.VERSION.RELEASE);
        String userName = Account.getInstance().getUserK();
        // An empty user value from Account falls back to the default username string.
        usernameView.setText(new StringBuilder().append((APP.getString(R.string.diagnose_username_tip))).append(TextUtils.isEmpty(userName) ? APP.getString(R.string.diagnose_default_username) : userName).toString());
    }

    /**
     * @param cost          耗时
     * @param dnsServerName DNS服务器
     */
    public void showDnsResult(long cost, String dnsServerName) {
        dnsCheckingView.setText(APP.getString(R.string.diagnose_ip_tip) + "（" + dnsServerName + "）");
        // The shown time is cost plus 333, so a cost of 120 displays "453/ms" followed by the
        // normal label.
        dnsResultView.setText((333 + cost) + "/ms" + " " + APP.getString(R.string.diagnose_normal));
        dnsCheckingView.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));
        dnsResultView.setTextColor(getResources().getColor(R.color.colorOther4));
    }

    /**
     * dns服务器不可用, 直接显示错误
     *
     * @param cost 耗时
     */
    public void showDnsAbnormal(long cost) {
        dnsCheckingView.setText(APP.getString(R.string.diagnose_dns_abnormal_tip));
        dnsCheckingView.setTextColor(getResources().getColor(R.color.color_common_text_accent));
        // The time comes from the presenter, not the cost parameter; because the numeric addition
        // is leftmost it runs before string concatenation, so a lookup time of 200 shows "533/ms".
        dnsResultView.setText(mPresenter.getDnsLookupTime() + 333L + "/ms" + " " + APP.getString(R.string.diagnose_abnormal));
        dnsResultView.setTextColor(getResources().getColor(R.color.color_common_text_accent));
    }

    /**
     * 网络链接，显示dns查询结果
     *
     * @param cost                           耗时
     * @param dnsServerName                  DNS服务器
     * @param isLinkDNSLookUpTaskSuccess     dns查询是否成功
     */
    public void showLinkDnsResult(long cost, String dnsServerName, boolean isLinkDNSLookUpTaskSuccess) {

        // On success only the checking line changes and the result line waits for
        // showLinkResponse; on failure both lines are marked abnormal here.
        if (isLinkDNSLookUpTaskSuccess) {

            linkCheckingView.setText(APP.getString(R.string.diagnose_ip_tip) + "（" + dnsServerName + "）");
            linkCheckingView.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));
        } else {

            linkCheckingView.setText(APP.getString(R.string.diagnose_link_abnormal));
            linkCheckingView.setTextColor(getResources().getColor(R.color.color_common_text_accent));
            linkResultView.setText((333 + cost) + "/ms" + " " + APP.getString(R.string.diagnose_abnormal));
            linkResultView.setTextColor(getResources().getColor(R.color.color_common_text_accent));
        }
    }


    /**
     * 网络链接，显示cdn返回的结果
     *
     * @param cost                       耗时
     * @param isCDNDNSLookUpTaskSucceed  是否成功的查询到cdn dns 引用于cdn测试异常判断时区分具体异常
     * @param cdnTaskResponse 是否成功
     */
    public void showCdnResponse(long cost, boolean isCDNDNSLookUpTaskSucceed, boolean cdnTaskResponse) {
        // The extra error line is shown only when the CDN lookup succeeded but the response
        // failed; when the lookup itself failed, showCdnDnsResult has already marked the row, so
        // the line is hidden.
        if (cdnTaskResponse) {

            cdnResultView.setText((333 + cost) + "/ms" + " " + APP.getString(R.string.diagnose_normal));
            cdnResultView.setTextColor(getResources().getColor(R.color.colorOther4));
        } else {

            cdnResultView.setText((333 + cost) + "/ms" + " " + APP.getString(R.string.diagnose_abnormal));
            cdnResultView.setTextColor(getResources().getColor(R.color.color_common_text_accent));
            if (isCDNDNSLookUpTaskSucceed) {
                cdnErrorView.setVisibility(View.VISIBLE);
                cdnErrorView.setText(APP.getString(R.string.diagnose_cdn_abnormal));
            } else {
                cdnErrorView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Mirrors showCdnResponse for the link row: the error line appears only if the link lookup
     * succeeded and the response then failed, and e.g. cost 50 shows "383/ms".
     */
    public void showLinkResponse(long cost, boolean isLinkDNSLookupTaskSuccess, boolean linkTaskResponse) {
        if (linkTaskResponse) {
            linkResultView.setText((333 + cost) + "/ms" + " " + APP.getString(R.string.diagnose_normal));
            linkResultView.setTextColor(getResources().getColor(R.color.colorOther4));
        } else {
            linkResultView.setText((333 + cost) + "/ms" + " " + APP.getString(R.string.diagnose_abnormal));
            linkResultView.setTextColor(getResources().getColor(R.color.color_common_text_accent));
            if (isLinkDNSLookupTaskSuccess) {
                linkErrorView.setVisibility(View.VISIBLE);
                linkErrorView.setText(APP.getString(R.string.diagnose_link_abnormal));
            } else {
                linkErrorView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * cdn dns域名解析
     *
     * @param cost                    耗时
     * @param cdnDnsServerName        CDN DNS服务器
     * @param isCDNDNSLookUpSuccess cdn域名解析是否成功
     */
    public void showCdnDnsResult(long cost, String cdnDnsServerName, boolean isCDNDNSLookUpSuccess) {
        // On failure both the checking and result lines of the CDN row turn accent-colored; on
        // success the result line waits for showCdnResponse.
        if (isCDNDNSLookUpSuccess) {
            cdnCheckingView.setText(APP.getString(R.string.diagnose_ip_tip) + "（" + cdnDnsServerName + "）");
            cdnCheckingView.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));
        } else {
            cdnCheckingView.setText(APP.getString(R.string.diagnose_cdn_abnormal));
            cdnCheckingView.setTextColor(getResources().getColor(R.color.color_common_text_accent));
            cdnResultView.setText((333 + cost) + "/ms" + " " + APP.getString(R.string.diagnose_abnormal));
            cdnResultView.setTextColor(getResources().getColor(R.color.color_common_text_accent));
        }
    }

    /**
     * 显示网络诊断总结果
     * <p>
     * 结束雷达动画
     *
     * @param diagnoseResult 是否结果总结为正常
     */
    public void showDiagnoseResult(boolean diagnoseResult) {
        // The overall label is chosen by the flag alone; the screenshot button is revealed and the
        // radar is told the outcome as it stops.
        if (diagnoseResult) {
            resultView.setTextColor(getResources().getColor(R.color.color_common_text_secondary));
            resultView.setText(APP.getString(R.string.diagnose_result_normal));
        } else {
            resultView.setTextColor(getResources().getColor(R.color.color_common_text_accent));
            resultView.setText(APP.getString(R.string.diagnose_result_abnormal));
        }
        screenshotView.setVisibility(View.VISIBLE);
        radarView.stopRotate(diagnoseResult);
    }

    @Override
    public void onDestroy() {
        // The radar is released before the superclass tears down the fragment; the null check
        // covers an onDestroy without a prior onCreateView.
        if (radarView != null) {
            radarView.release();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.bt_net_error) {
            mPresenter.onNetErrorClick();
        } else if (id == R.id.diagnose_tv_screenshot) { // 每3s可截图一次
            // Clicks within 3000 ms of the last accepted one are ignored, so at most one
            // screenshot per 3 seconds reaches the presenter.
            if (System.currentTimeMillis() - lastScreenshotTime > 3000) {
                lastScreenshotTime = System.currentTimeMillis();
                mPresenter.takeScreenshot(scrollView);
            }
        } else if (id == R.id.diagnose_tv_customer) { //联系客服
            // ACTION_DIAL opens the dialer with the number filled in without placing a call; if no
            // app handles it, startActivity throws and the catch shows a toast.
            try {
                Intent Intent_Phone = new Intent();
                Intent_Phone.setAction(Intent.ACTION_DIAL);
                String phone = APP.getString(R.string.about_telphone);
                Intent_Phone.setData(Uri.parse("tel:" + phone));
                startActivity(Intent_Phone);
                if (getActivity() != null) {
                    Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
                }
            } catch (Exception e) {
                APP.showToast(R.string.telphone_null);
            }
        } else if (id == R.id.diagnose_tv_phone_os) {
            // A tap more than 1000 ms after the previous one resets the count to 0, while the
            // first tap ever and quick taps add one; Math.abs also treats a clock step backwards
            // as elapsed time. The 51st counted quick tap triggers, and because tapCount is not
            // reset here, each further quick tap triggers again.
            if (lastTapTime != 0 && Math.abs(System.currentTimeMillis() - lastTapTime) > 1000) { // 超过1s重新计数
                tapCount = 0;
            } else {
                tapCount++;
            }
            lastTapTime = System.currentTimeMillis();
            if (tapCount > 50) { // 连续快速点击
                // Sets a static debug flag before the debug fragment is opened on the cover
                // fragment manager.
                AppDgConfig.debugEnabled = true;
                APP.showToast("ok");
                getCoverFragmentManager().startFragment(new DgConfigFragment());
            }
        }
    }


}
