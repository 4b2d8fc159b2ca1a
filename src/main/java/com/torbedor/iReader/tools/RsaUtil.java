/*
 * Encrypts text with an RSA public key given as Base64 X.509, splitting input longer than one RSA
 * block into blocks and joining the output of every block.
 */
package com.torbedor.iReader.tools;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/** RSA with a Base64 X.509 public key; text longer than one block goes block by block. */
public class RsaUtil {

    static PublicKey publicKey(String base64Key) throws Exception {
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(BASE64.decode(base64Key)));
    }

    static byte[] crypt(int mode, byte[] data, PublicKey key) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(mode, key);
        // The modulus length in bytes, rounded up: a 1024-bit key gives 128.
        int modBytes = (((java.security.interfaces.RSAPublicKey) key).getModulus().bitLength() + 7) / 8;
        // PKCS#1 padding takes 11 bytes of each encrypted block, so 117 bytes of text fit; a block
        // to decrypt is a whole modulus long.
        int block = mode == Cipher.ENCRYPT_MODE ? modBytes - 11 : modBytes;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Under a 1024-bit key, 300 bytes go as 117, 117 and 66, giving 3 x 128 = 384 bytes of
        // output.
        for (int i = 0; i < data.length; i += block) {
            out.write(cipher.doFinal(data, i, Math.min(block, data.length - i)));
        }
        return out.toByteArray();
    }

    /** Base64 of the text encrypted with the key. */
    public static String encryptByPublicKey(String text, String base64Key) throws Exception {
        return BASE64.encode(crypt(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8), publicKey(base64Key)));
    }
}
