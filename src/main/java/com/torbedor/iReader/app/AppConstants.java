package com.torbedor.iReader.app;

public class AppConstants {
    public static final String LOGIN_SUCCESS_TIP = "登录成功";
    public static final String LOGIN_FAIL_TIP = "登录失败";
}
