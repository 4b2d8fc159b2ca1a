package com.torbedor.iReader.tools;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/** RSA with the server's public keys (Base64 X.509). */
public class CryptoUtil {

    public static PublicKey publicKey(String base64Key) throws Exception {
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(BASE64.decode(base64Key)));
    }

    /** Base64 of the text encrypted with the public key. */
    public static String encryptByPublicKey(String text, String base64Key) throws Exception {
        // PKCS#1 padding caps one call at the key's size less 11 bytes (117 for a 1024-bit key),
        // and longer text throws. Use RsaUtil or ParamEncryptor for longer text, since they split
        // it into blocks.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey(base64Key));
        return BASE64.encode(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** The text that the server encrypted with its private key. */
    public static String rsaDecrypt(byte[] data, String base64Key) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        // Decrypting with the public key undoes an encryption made with the matching private key.
        cipher.init(Cipher.DECRYPT_MODE, publicKey(base64Key));
        return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
    }

    /** The content's MD5, encrypted with the session's key: only the server can check it. Null without a key. */
    public static String sign(String content, String base64Key) {
        try {
            // Any exception ends in null, so callers must check. This includes a null content and
            // a bad key, not only a missing one.
            return encryptByPublicKey(MD5.getMD5(content), base64Key);
        } catch (Exception e) {
            return null;
        }
    }
}
