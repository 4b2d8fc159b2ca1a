package com.torbedor.iReader.tools;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/** The DES cipher of the account envelopes: the key is the envelope's 8-digit random key. */
public class CipherUtil {

    private static byte[] run(int mode, byte[] data, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(mode, SecretKeyFactory.getInstance("DES")
                .generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.UTF_8))));
        return cipher.doFinal(data);
    }

    public static byte[] encrypt(byte[] data, String key) throws Exception {
        return run(Cipher.ENCRYPT_MODE, data, key);
    }

    public static byte[] encryptBytes(byte[] data, String key) throws Exception {
        return encrypt(data, key);
    }

    /** Decrypts Base64 text into UTF-8 text. */
    public static String decryptString(String base64, String key) throws Exception {
        return new String(run(Cipher.DECRYPT_MODE, BASE64.decode(base64), key), StandardCharsets.UTF_8);
    }
}
