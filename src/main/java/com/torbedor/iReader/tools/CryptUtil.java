/*
 * Turns a seed into an AES key and encrypts or decrypts short UTF-8 strings with it, with keys and
 * cipher text passed as unwrapped Base64; encrypt and decrypt take a key from generateKey, or any
 * Base64 of 16, 24 or 32 bytes.
 */
package com.torbedor.iReader.tools;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** AES encryption of small local values (Base64 text in and out). */
public class CryptUtil {

    /** A 128-bit key derived from the seed, as Base64 text. */
    public static String generateKey(String seed) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
            // The first 16 of SHA-256's 32 bytes make a 128-bit AES key, so the same seed always
            // gives the same key.
            byte[] key = new byte[16];
            System.arraycopy(hash, 0, key, 0, key.length);
            return Base64.encodeToString(key, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String encrypt(String plain, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), "AES"));
        return Base64.encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    /**
     * Reverses encrypt step by step: Base64 decoding, AES decryption, then UTF-8 decoding.
     */
    public static String decrypt(String encrypted, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), "AES"));
        return new String(cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }
}
