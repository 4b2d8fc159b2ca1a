package com.torbedor.iReader.account.Login.ui;

/**
 * Asks for a code for the number, by SMS or by voice (SmsCodeRequest.TYPE_SMS / TYPE_PHONE). The view
 * calls onRequestCode; a listener may implement it under its other name, onSendCode.
 */
public interface PcodeListener {
    /**
     * Implement at least one of the two; with neither overridden, a request does nothing.
     */
    default void onRequestCode(String number, int sendType) {
        onSendCode(number, sendType);
    }

    default void onSendCode(String number, int sendType) {
    }
}
