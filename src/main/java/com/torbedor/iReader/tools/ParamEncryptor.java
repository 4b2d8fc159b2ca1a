package com.torbedor.iReader.tools;

/** Encrypts request parameters with a session key or the app's public key (both RSA public keys). */
public class ParamEncryptor {

    public static String encryptWithKey(String params, String base64Key) {
        return encryptWithPublicKey(params, base64Key);
    }

    public static String encryptWithPublicKey(String params, String base64Key) {
        try {
            return RsaUtil.encryptByPublicKey(params, base64Key);
        } catch (Exception e) {
            return null;
        }
    }
}
