package com.torbedor.iReader.tools;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/** DES with an 8-character key, as the login token and bind envelopes use it. */
public class CipherUtil {

    public static byte[] encryptBytes(byte[] data, String key) throws Exception {
        return cipher(Cipher.ENCRYPT_MODE, key).doFinal(data);
    }

    /** The text of Base64 DES cipher text. */
    public static String decryptString(String base64, String key) throws Exception {
        // A wrong key or damaged cipher text usually fails in doFinal with a padding error instead
        // of returning text.
        return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(BASE64.decode(base64)), StandardCharsets.UTF_8);
    }

    /**
     * DES uses only the first 8 bytes of the key's UTF-8 form, and a key shorter than 8 bytes
     * makes DESKeySpec throw. PKCS5 padding makes every cipher text a multiple of 8 bytes.
     */
    private static Cipher cipher(int mode, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(mode, SecretKeyFactory.getInstance("DES")
                .generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.UTF_8))));
        return cipher;
    }
}
