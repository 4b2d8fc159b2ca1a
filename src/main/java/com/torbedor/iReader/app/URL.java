package com.torbedor.iReader.app;

import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.Util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The server's addresses. The base is the debug config's custom host (AppDgConfig.customHost), which
 * runs and tests point at the server; it is read when this class is first used. Without it the
 * addresses have no host and every request fails as a network error.
 */
public class URL {
    public static final String URL_BASE_PHP = getBaseUrl();

    /** The caller appends its own sorted parameters. */
    public static final String URL_MINE_INFO = URL_BASE_PHP + "/zytc/public/index.php?ca=User.MineInfo&";
    public static final String URL_ACCOUNT_K12_REGIST = URL_BASE_PHP + "/zyuc/api/k12/register";
    public static final String URL_ACCOUNT_K12_USER_INFO = URL_BASE_PHP + "/zyuc/api/k12/userinfo";
    public static final String URL_ACCOUNT_K12_PCODE_GET = URL_BASE_PHP + "/zyuc/api/k12/pcode";
    public static final String URL_ACCOUNT_K12_QR_LOGIN = URL_BASE_PHP + "/zyuc/api/k12/qrlogin";
    public static final String URL_ACCOUNT_K12_BINDPHONE = URL_BASE_PHP + "/zyuc/api/k12/bindphone";
    public static final String URL_ACCOUNT_K12_CHANGE_PHONE_ORIGIN = URL_BASE_PHP + "/zyuc/api/k12/changephone/origin";
    public static final String URL_ACCOUNT_K12_CHANGE_PHONE_NEW = URL_BASE_PHP + "/zyuc/api/k12/changephone/new";
    public static final String URL_ACCOUNT_K12_PLATFORM_LOGIN = URL_BASE_PHP + "/zyuc/api/k12/platformlogin";
    public static final String URL_ACCOUNT_PASSWORD_REST = URL_BASE_PHP + "/zyuc/api/password/reset";
    public static final String URL_ACCOUNT_PWD_CHANGE_SID = URL_BASE_PHP + "/zyuc/api/password/changebysid";
    public static final String URL_ACCOUNT_PWD_CHANGE_PWD = URL_BASE_PHP + "/zyuc/api/password/changebypwd";
    public static final String URL_ACCOUNT_AUTH_CODE = URL_BASE_PHP + "/zyuc/api/auth/code";
    public static final String URL_ACCOUNT_AUTHOPEN_TOKEN = URL_BASE_PHP + "/zyuc/api/auth/token";
    public static final String URL_ACCOUNT_USER_INFO = URL_BASE_PHP + "/zyuc/api/user/info";
    public static final String URL_AUTO_REGISTER = URL_BASE_PHP + "/zyuc/api/autoregister";
    public static final String URL_USER_INFOR = URL_BASE_PHP + "/zyuc/api/user/infor";

    private static String getBaseUrl() {
        String host = AppDgConfig.customHost == null ? "" : AppDgConfig.customHost.trim();
        while (host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }
        return host;
    }

    /** Adds the common parameters and the signature over the whole query. */
    public static String appendURLParam(String url) {
        return build(url, true);
    }

    /** Adds the common parameters without a signature. */
    public static String appendURLParamNoSign(String url) {
        return build(url, false);
    }

    private static String build(String url, boolean sign) {
        int q = url.indexOf('?');
        String path = q < 0 ? url : url.substring(0, q);
        Map<String, String> params = new LinkedHashMap<>();
        if (q >= 0) {
            for (String pair : url.substring(q + 1).split("&")) {
                if (pair.length() > 0) {
                    int eq = pair.indexOf('=');
                    params.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
                }
            }
        }
        addCommonParams(params);
        params.remove("sign");
        if (sign) {
            params.put("sign", sign(params));
        }
        StringBuilder sb = new StringBuilder(path).append('?');
        boolean first = true;
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (!first) {
                sb.append('&');
            }
            first = false;
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }

    /** The parameters every request carries (those it already has are kept). */
    public static void addCommonParams(Map<String, String> params) {
        if (!params.containsKey("timestamp")) {
            params.put("timestamp", String.valueOf(System.currentTimeMillis()));
        }
    }

    /** The signature: MD5 of the parameters sorted by key, without "sign" itself. */
    public static String sign(Map<String, String> params) {
        Map<String, String> copy = new LinkedHashMap<>(params);
        copy.remove("sign");
        return MD5.getMD5(Util.getSortedParamStr(copy));
    }

    // The editor (issue 18): whether the user may insert images.
    public static final String URL_EDITOR_TOPIC_AUTH = URL_BASE_PHP + "/editor/api/topic/auth";

    // The book lists (issue 18).
    public static final String URL_BOOKLIST_API = URL_BASE_PHP + "/booklist/api/";
    public static final String URL_BOOKLIST_SHARE = URL_BASE_PHP + "/booklist/share?bid=";

    // The comic reader (issue 18): a comic's chapters.
    public static final String URL_CARTOON_CHAPTERS = URL_BASE_PHP + "/cartoon/api/chapters?id=";
}
