/*
 * The course of an automatic registration: onStart, then onFinish with its success and code.
 */
package com.torbedor.iReader.account;

public interface AutoRegisterCallback {
    void onStart();

    void onFinish(boolean success, int code);
}
