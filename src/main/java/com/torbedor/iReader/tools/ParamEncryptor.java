package com.torbedor.iReader.tools;

/** Encrypts a query string for the server: RSA with the session's key, or with the app's public key. */
public class ParamEncryptor {

    public static String encryptWithKey(String params, String sessionKey) {
        // The session key takes the same path as a public key, so it must also be Base64 X.509.
        return encryptWithPublicKey(params, sessionKey);
    }

    /** Base64 blocks joined by ","; a 1024-bit key takes 117 bytes a block. Null when it cannot. */
    public static String encryptWithPublicKey(String params, String base64Key) {
        try {
            byte[] data = params.getBytes("UTF-8");
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, CryptoUtil.publicKey(base64Key));
            StringBuilder sb = new StringBuilder();
            // 117 is 128 minus the 11 bytes of PKCS#1 padding for a 1024-bit key. Empty params
            // give "", because no block is made.
            for (int off = 0; off < data.length; off += 117) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(BASE64.encode(cipher.doFinal(data, off, Math.min(117, data.length - off))));
            }
            return sb.toString();
        } catch (Exception e) {
            // Any failure gives null, including a bad key or a key too short for 117-byte blocks.
            return null;
        }
    }
}
