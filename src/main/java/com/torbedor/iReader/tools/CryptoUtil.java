package com.torbedor.iReader.tools;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;

/** The RSA side of the account: keys, tokens and signatures. */
public class CryptoUtil {

    public static String rsaEncrypt(String text, String base64Key) throws Exception {
        return RsaUtil.encryptByPublicKey(text, base64Key);
    }

    /** Decrypts what the server encrypted with its private key, using the public key. */
    public static String rsaDecrypt(byte[] data, String base64Key) throws Exception {
        return new String(RsaUtil.crypt(Cipher.DECRYPT_MODE, data, RsaUtil.publicKey(base64Key)), StandardCharsets.UTF_8);
    }

    /** The signature of content for the session: its MD5, encrypted with the session's public key (Base64). */
    public static String sign(String content, String base64Key) {
        try {
            return RsaUtil.encryptByPublicKey(MD5.getMD5(content), base64Key);
        } catch (Exception e) {
            return "";
        }
    }
}
