/*
 * Asks the server to deliver a verification code to a phone number by text message or voice call.
 * requestSmsCode assembles a form from the device, the phone number and an optional country code,
 * then posts it. The listener passes the reply to parseResponse, which stores code, message,
 * interval and remaining count in fields before the callback receives them. A static counter
 * numbers every request made by any instance.
 */
package com.torbedor.iReader.account;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.net.ChannelListener;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.NetChannel;

import org.json.JSONObject;

/**
 * 下发短信验证码
 * 
 *
 */
public class SmsCodeRequest {
    
    /**
     * Pre-incremented on each request by any instance, so the times field sends "1" on the first
     * call in the process and "2" on the second.
     */
    public static int sendCount = 0;
    
    public static class RequestKeys {
        /** IMEI */
        static final String IMEI = "imei";
        /** 机型 */
        static final String DEVICE = "device";
        /** 发送总次数 */
        static final String TIMES = "times";
        /** 渠道号 */
        static final String CHANNEL_ID = "channelId";
        /** 版本号 */
        static final String VERSION_ID = "versionId";
        
        /** 手机号 */
        static final String PHONE = "phone";
        /** 发送请求类型 */
        static final String SEND_TYPE = "sendType";
        /** 请求标识 */
        static final String FLAG = "flag";
        /** 手机区号 */
        static final String COUNTRY_CODE = "country_code";
        /** 请求标识的取值 */
        public static final String TYPE_1 = "1";
        public static final String TYPE_2 = "2";
        public static final String TYPE_3 = "3";
        public static final String TYPE_4 = "4";
    }

    public static class ResponseKeys {
        /** 返回结果码 */
        static final String CODE = "code";

        /** 返回描述文本 */
        static final String MSG = "msg";

        /** 返回包体内JSON串 */
        static final String BODY = "body";

        /** 两次请求的间隔时间 */
        static final String INTERVAL = "interval";
        
        /** 剩余获取次数 */
        static final String REMAINS = "remains";
    }
    
    public static final int TYPE_SMS = 0;
    public static final int TYPE_PHONE = 1;

    enum SmsSendType {
        sms,
        phone,
    };

    private int resultCode;
    private String msg;
    private int interval;
    private int remains;
    
    private String countryCode;
    
    private NetChannel channel;
    private SmsCodeCallback callback;

    /**
     * 请求下发短信验证码
     * @param phonenum 手机号
     * @param sendType 下发方式 短信、电话，@see {@link #TYPE_SMS}
     * @param flag 标识 @see {@link RequestKeys#TYPE_1}
     */
    public void requestSmsCode(String phonenum, final int sendType, String flag) {
        // country_code is added only when countryCode is non-empty; sendType goes as its decimal
        // string and flag as given.
        ArrayMap<String, String> postData = new ArrayMap<>();
        if (!TextUtils.isEmpty(countryCode)) {
            postData.put(RequestKeys.COUNTRY_CODE, countryCode);
        }
        postData.put(RequestKeys.DEVICE, DeviceInfor.mModelNumber);
        postData.put(RequestKeys.TIMES, String.valueOf(++sendCount));
        postData.put(RequestKeys.CHANNEL_ID, Device.CHANNEL_ID);
        postData.put(RequestKeys.VERSION_ID, Device.APP_UPDATE_VERSION);
        postData.put(RequestKeys.IMEI, DeviceInfor.getIMEI());
        postData.put(RequestKeys.PHONE, phonenum);
        postData.put(RequestKeys.SEND_TYPE, String.valueOf(sendType));
        postData.put(RequestKeys.FLAG, flag);
        AccountRequestBase.appendCommonParams(postData);
        channel = new NetChannel(new ChannelListener() {

            @Override
            public void onChannelEvent(int channelEvent, Object objResult) {
                switch (channelEvent) {
                    case HttpChannel.EVENT_ERROR:
                        // On a network error the callback gets code -1 with the msg and interval
                        // left by the previous reply, or null and 0 if none was parsed.
                        if (callback != null) {
                            callback.onRequestFinish(false, -1, msg, sendType, interval);
                        }
                        break;

                    case HttpChannel.EVENT_STRING:
                        boolean ret = parseResponse((String) objResult);
                        if (callback != null) {
                            // The last argument here is remains, whereas the error branch passes
                            // interval.
                            callback.onRequestFinish(ret, resultCode, msg, sendType, remains);
                        }
                        break;

                    default:
                        break;
                }
            }
        });
        if (callback != null) {
            callback.onRequestStart();
        }
        channel.post(URL.appendURLParamNoSign(URL.URL_ACCOUNT_K12_PCODE_GET), postData);
    }

    /**
     * 手机区号
     * @param countryCode
     */
    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }
    
    public void setCallback(SmsCodeCallback callback) {
        this.callback = callback;
    }
    
    /**
     * Returns true only for code 0; a missing interval or remains defaults to 120. Without a body
     * object, optJSONObject returns null and the next read throws. The catch then keeps the code
     * and msg already parsed and returns false, while interval and remains keep earlier values.
     * Exceptions are swallowed without logging.
     */
    private boolean parseResponse(String result) {
        boolean ret = false;
        try {
            JSONObject json = new JSONObject(result);
            resultCode = json.getInt(ResponseKeys.CODE);
            msg = json.optString(ResponseKeys.MSG);
            JSONObject jsonBody = json.optJSONObject(ResponseKeys.BODY);
            // 两次请求的间隔时间
            interval = jsonBody.optInt(ResponseKeys.INTERVAL, 120);
            // 剩余获取次数
            remains = jsonBody.optInt(ResponseKeys.REMAINS, 120);
            if (resultCode == 0) {
                ret = true;
            }
        } catch (Exception e) {
        }
        return ret;
    }
}
