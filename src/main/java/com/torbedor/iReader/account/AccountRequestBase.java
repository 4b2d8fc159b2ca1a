package com.torbedor.iReader.account;

import com.torbedor.iReader.app.URL;

import java.util.Map;

/** The base of the account requests. */
public class AccountRequestBase {

    /** Adds the common parameters and the signature ("sign") to a request body. */
    public static void appendCommonParams(Map<String, String> params) {
        URL.addCommonParams(params);
        params.put("sign", URL.sign(params));
    }
}
