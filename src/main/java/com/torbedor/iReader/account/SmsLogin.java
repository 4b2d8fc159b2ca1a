/*
 * Logs in by sending a text message that carries a random id, then polling the server with that
 * id. startSmsLogin picks the SMS number and template from stored settings by SIM operator and
 * sends the message. Once the send is reported, SmsLoginThread posts the id repeatedly, at least
 * three seconds apart, for up to fifteen seconds. The cancelled flag, uniqueId, lastSendTime and
 * the handler are shared by these steps. onLoginFailed sets cancelled so further polls stop, and
 * success is delivered through the handler.
 */
package com.torbedor.iReader.account;

import android.os.Handler;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.vellelor.iReader.shiguang.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppConstants;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.SmsSender;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.ChannelListener;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.NetChannel;

import java.util.Map;
import java.util.UUID;

/**
 * 实现记录用户短信登录整个过程的类，包括拼短信、发短信、检测短信发送结果、等待服务器结果
 * 
 *
 */
public class SmsLogin extends AccountRequestBase {
    
    class SmsLoginRequestKeys {
        /** SMS添加uniqueId */
        static final String UNIQUE_ID = "unique_id";
        
        /** IMEI */
        static final String IMEI = "imei";
        /** 机型 */
        static final String DEVICE = "device";
        /** 渠道号 */
        static final String CHANNEL_ID = "channel_id";
        /** 版本号 */
        static final String VERSION_ID = "version_id";
        /** 用户名称 */
        static final String USER_NAME = "user_name";
        
        /** 是否绑定 */
        static final String IS_BINDME = "is_bindme";
        
        /** 协议版本号 */
        static final String VER = "ver";
    }
    
    /** 上次发起请求的时间 */
    private long lastSendTime;

    /**
     * A UUID string regenerated for each login; it is both the SMS payload and the unique_id sent
     * on every poll.
     */
    private String uniqueId;

    private NetChannel channel;
    
    private LoginCallback callback;

    /**
     * Checked before each poll; set by cancel() and by every failure path, and cleared only at the
     * start of a login.
     */
    private boolean cancelled = false;

    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * called startSmsLogin.
     */
    private Handler handler;

    private static final int MSG_SUCCESS = 100;

    private static final int MSG_FAIL = 200;
    
    /**
     * Reply code that causes another poll instead of a failure.
     */
    private static final int ERROR_CODE_RETRY = 30016;
    
    public static final int ERROR_SEND = -1;
    
    public static final int ERROR_TIMEOUT = -2;
    
    /** 网络请求失败 */
    public static final int ERROR_NETWORK = -3;
    
    public static final int ERROR_NOT_ACTIVE = -4;
    
    private static final String DEFAULT_CHANNEL = "12114";
    
    /**
     * Template whose %s receives uniqueId.
     */
    private static final String DEFAULT_FORMAT = "阅读#REG:%s";

    /**
     * 开始短信登录的流程，包括发短信，等待服务器的结果等
     */
    public void startSmsLogin() {
        // 如果登录是允许的话，就要清除cancel的标志
        cancelled = false;
        // activate and initHandler must run before the SMS goes out, because the polling listener
        // checks isActive and success posts through handler.
        activate();
        initHandler();
        this.uniqueId = generateUniqueId();
        if (callback != null) {
            callback.onLoginStart();
        }
        // SIM type "0" selects the cmcc keys, "1" unicom and "3" telecom; any other or empty value
        // keeps the unknow keys.
        String SIM_MOBILE = String.valueOf(0);
        String SIM_UNICOM = String.valueOf(1);
        String SIM_TELECOM = String.valueOf(3);

        String keyChannel = "login_sms_channel_unknow";
        String keyFormat = "login_sms_format_unknow";
        String simType = DeviceInfor.getSimType();
        if (!TextUtils.isEmpty(simType)) {
            if (SIM_UNICOM.equals(simType)) {
                keyChannel = "login_sms_channel_unicom";
                keyFormat = "login_sms_format_unicom";
            } else if (SIM_TELECOM.equals(simType)) {
                keyChannel = "login_sms_channel_telecom";
                keyFormat = "login_sms_format_telecom";
            } else if (SIM_MOBILE.equals(simType)) {
                keyChannel = "login_sms_channel_cmcc";
                keyFormat = "login_sms_format_cmcc";
            }
        }

        String sms_channel = null;
        String sms_content = null;
        // If a stored format is not a valid template, String.format throws and sms_content stays
        // null, so the check below substitutes the default template.
        try {
            String sms_format = SPHelper.getInstance().getString(keyFormat, DEFAULT_FORMAT);
            sms_channel = SPHelper.getInstance().getString(keyChannel, DEFAULT_CHANNEL);
            sms_content = String.format(sms_format, uniqueId);
        } catch (Exception e) {
        }

        if (TextUtils.isEmpty(sms_channel)) {
            sms_channel = DEFAULT_CHANNEL;
        }
        if (TextUtils.isEmpty(sms_content)) {
            sms_content = String.format(DEFAULT_FORMAT, uniqueId);
        }

        // 短信内容含有登录用的uniqueId，不写入日志
        LOG.E("LOG", "channel:" + sms_channel);

        // 发送短信的结果回调
        SmsSender.sendSms(sms_channel, sms_content, new SmsSender.SmsSendListener() {
            @Override
            public void onSendResult(int sendResult, Object data) {
                // Result 0 fails only when a callback is set, result 1 starts polling and other
                // values do nothing here; the Runnable passed last also fails with ERROR_SEND.
                if (sendResult == 0 && callback != null) {
                    onLoginFailed(ERROR_SEND);
                } else if (sendResult == 1) {
                    Thread requestThread = new SmsLoginThread();
                    requestThread.start();
                }
            }
        }, null, new Runnable() {

            @Override
            public void run() {
                onLoginFailed(ERROR_SEND);
            }
        });
    }
    
    /**
     * Only sets the flag: a request already posted still completes, but no further poll is sent.
     */
    public void cancel() {
        this.cancelled = true;
    }
    
    public void setCallback(LoginCallback callback) {
        this.callback = callback;
    }

    /** 
     * 等待服务器结果的子线程 
     */
    private class SmsLoginThread extends Thread {

        /** 两次请求的最小间隔时间 */
        private static final int MIN_INTERVAL_MS = 3000;
        /** 多久时间后开始走失败流程 */
        private static final int TIMEOUT_MS = 15000;
        /** 开始请求的时间，用于计算超时限制 */
        private long firstAttemptTime = 0;

        /**
         * Shared by every NetChannel the thread creates, so each poll reply is handled the same
         * way.
         */
        private ChannelListener listener = new ChannelListener() {
            @Override
            public void onChannelEvent(int channelEvent, Object objResult) {
                switch (channelEvent) {
                    case HttpChannel.EVENT_ERROR:
                        if (!isActive()) {
                            onLoginFailed(ERROR_NOT_ACTIVE);
                        } else {
                            // 登录过程中如果发生错误，则重新发起请求
                            sendRequest();
                        }
                        break;

                    case HttpChannel.EVENT_STRING:
                        if (!isActive()) {
                            onLoginFailed(ERROR_NOT_ACTIVE);
                            return;
                        }
                        String strData = (String) objResult;
                        boolean ret = parseLoginResponse(strData);
                        if (ret) {
                            // s--> success
                            handler.sendEmptyMessage(MSG_SUCCESS);
                        } else if (resultCode == ERROR_CODE_RETRY) {
                            // t--> next try
                            sendRequest();
                        } else {
                            // f--> failed
                            onLoginFailed(resultCode);
                        }
                        break;

                    // An error status ends the login with ERROR_NETWORK only while active;
                    // otherwise the event is ignored without a callback.
                    case HttpChannel.EVENT_ERR_STATUS:
                        if (isActive()) {
                            onLoginFailed(ERROR_NETWORK);
                        }
                        break;

                    default:
                        break;
                }
            }
        };

        @Override
        public void run() {
            super.run();
            sendRequest();
        }

        /** 发起请求 */
        private void sendRequest() {
            // Stops silently when cancelled; when timed out, isTimedOut has already reported the
            // failure. If the last post was 1000 ms ago, the calling thread first sleeps 2000 ms.
            // The time > 0 test skips the sleep when the clock reads earlier than or equal to
            // lastSendTime.
            if (!cancelled && !isTimedOut()) {
                try {
                    long time = System.currentTimeMillis() - lastSendTime;
                    if (time < MIN_INTERVAL_MS && time > 0) {
                        Thread.sleep(MIN_INTERVAL_MS - time);
                        LOG.I("LOGIN", "sleep " + (MIN_INTERVAL_MS - time));
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                lastSendTime = System.currentTimeMillis();

                Map<String, String> postData = buildLoginParams();
                channel = new NetChannel(listener);
                channel.post(URL.appendURLParamNoSign(URL.URL_ACCOUNT_SMS_LOGIN), postData);
            }
        }

        /** 判断是否超出最大时间 */
        private boolean isTimedOut() {
            // The first call only records the start time and never times out. A later call fails
            // with ERROR_TIMEOUT once more than 15000 ms have passed since then, for example a
            // poll made 15003 ms in.
            if (firstAttemptTime == 0) {
                firstAttemptTime = System.currentTimeMillis();
            } else if ((System.currentTimeMillis() - firstAttemptTime) > TIMEOUT_MS) {
                onLoginFailed(ERROR_TIMEOUT);
                return true;
            }
            return false;
        }
    }

    /**
     * Form sent on each poll: protocol version "1.0", channel, version, device id, model, the
     * current user name, this login's uniqueId and is_bindme "1", plus the base class's common
     * parameters.
     */
    private Map<String, String> buildLoginParams() {
        ArrayMap<String, String> postData = new ArrayMap<String, String>();
        postData.put(SmsLoginRequestKeys.VER, "1.0");
        postData.put(SmsLoginRequestKeys.CHANNEL_ID, Device.CHANNEL_ID);
        postData.put(SmsLoginRequestKeys.VERSION_ID, Device.APP_UPDATE_VERSION);
        postData.put(SmsLoginRequestKeys.IMEI, DeviceInfor.getIMEI());
        postData.put(SmsLoginRequestKeys.DEVICE, DeviceInfor.mModelNumber);
        String userName = Account.getInstance().getUserName();
        postData.put(SmsLoginRequestKeys.USER_NAME, userName);
        postData.put(SmsLoginRequestKeys.UNIQUE_ID, uniqueId);
        postData.put(SmsLoginRequestKeys.IS_BINDME, "1");
        appendCommonParams(postData);
        return postData;
    }

    /**
     * 生成uniqueId
     * @return 返回uniqueId
     */
    private String generateUniqueId() {
        return UUID.randomUUID().toString();
    }

    private void initHandler() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_SUCCESS:
                        onLoginSucceeded();
                        break;

                    case MSG_FAIL:
                        onLoginFailed(msg.arg1);
                        break;

                    default:
                        break;
                }
            }
        };
    }

    /**
     * Sets cancelled so no further poll is made, and skips the toast for ERROR_NOT_ACTIVE and 0.
     * The ternary's else branch is the whole concatenation: an empty loginMessage shows
     * LOGIN_FAIL_TIP alone, otherwise loginMessage followed by the login_fail_tip string.
     * loginMessage is then cleared, and the callback receives success false with errCode.
     */
    private void onLoginFailed(int errCode) {
        cancel();
        // 错误码不是ERROR_NOT_ACTIVE或0时，弹出失败的提示
        if (errCode != ERROR_NOT_ACTIVE && errCode != 0) {
            APP.showToast(TextUtils.isEmpty(loginMessage) ? AppConstants.LOGIN_FAIL_TIP : loginMessage
                    + APP.getString(R.string.login_fail_tip));
            loginMessage = "";
        }
        // 移除待处理的失败消息
        handler.removeMessages(MSG_FAIL);

        if (callback != null) {
            callback.onLoginFinish(false, null, errCode, "", null, false, false);
        }
    }

    /**
     * Runs on the handler's thread and passes the base-class fields loginUserName, newUser and
     * noPhone to the callback.
     */
    private void onLoginSucceeded() {
        APP.showToast(AppConstants.LOGIN_SUCCESS_TIP);
        // 移除待处理的失败消息
        handler.removeMessages(MSG_FAIL);
        if (callback == null) {
            return;
        }
        if (callback != null) {
            callback.onLoginFinish(true, null, 0, "", loginUserName, newUser, noPhone);
        }
    }
}
