package com.torbedor.iReader.account;

/** The result of asking for an SMS or voice code; seconds is when another may be asked for. */
public interface SmsCodeCallback {
    void onRequestStart();

    /**
     * sendType is SmsCodeRequest.TYPE_SMS or TYPE_PHONE.
     */
    void onRequestFinish(boolean success, int code, String msg, int sendType, int seconds);
}
