/*
 * Holds fixed user-facing texts for login results and progress dialogs.
 */
package com.torbedor.iReader.app;

public class AppConstants {
    public static final String LOGIN_SUCCESS_TIP = "登录成功";
    public static final String LOGIN_FAIL_TIP = "登录失败";

    // The reader's progress dialog texts.
    public static final String PROGRESS_MESSAGE = "正在处理…";
    public static final String CHAP_LOADING_MESSAGE = "章节加载中…";
    /**
     * This one is not final, so code can replace it at run time.
     */
    public static String loadingTip = "正在加载…";
}
