/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding, using a 16-character
 * string key and the IV held in the class, with wrappers that carry the ciphertext as Base64 text.
 * Any failure, including a key of the wrong length, comes back as null instead of an exception.
 * Both directions use the same IV, so decrypt reverses encrypt under the same key.
 */
package cn.melbenex.library.security;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES {
    public static final String KEY = "KEY_PLACEHOLDER_";
    private static final String IV = "IV_PLACEHOLDER__";

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    public static String encryptToBase64Str(byte[] data, String key) {
        return encryptToBase64Str(data, key, Base64.DEFAULT);
    }

    /**
     * Base64.DEFAULT, which the two-argument overload uses, wraps lines and ends with a newline;
     * passing Base64.NO_WRAP gives a single line.
     */
    public static String encryptToBase64Str(byte[] data, String key, int flags) {
        byte[] enc = encrypt(data, key);

        return enc == null ? null : Base64.encodeToString(enc, flags);
    }

    /**
     * The length check counts characters, so the key is 16 bytes (AES-128) only when getBytes
     * gives one byte per character, as for ASCII. Padding rounds the output up to the next
     * multiple of 16 and always adds at least one byte, so both 20 and 16 bytes of input encrypt
     * to 32.
     */
    public static byte[] encrypt(byte[] data, String key) {
        byte[] enc = null;
        if (key != null && key.length() == 16) {
            try {
                byte[] raw = key.getBytes();
                SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
                Cipher cipher = Cipher
                        .getInstance(TRANSFORMATION);
                IvParameterSpec iv = new IvParameterSpec(IV.getBytes());
                cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
                enc = cipher.doFinal(data);
            } catch (Exception e) {
            }
        }

        return enc;
    }

    public static byte[] decryptBase64Str(String enc_str, String key) {
        return decryptBase64Str(enc_str, key, Base64.DEFAULT);
    }

    /**
     * Decodes first, then passes the bytes to decrypt under the same key rules.
     */
    public static byte[] decryptBase64Str(String enc_str, String key, int flags) {
        byte[] enc = Base64.decode(enc_str, flags);

        return enc == null ? null : decrypt(enc, key);
    }

    /**
     * A wrong key or altered ciphertext usually fails the padding check in doFinal, as does input
     * whose length is not a multiple of 16; the exception is caught and null is returned.
     */
    public static byte[] decrypt(byte[] data, String key) {
        byte[] decrypted = null;
        if (key != null && key.length() == 16) {
            try {
                byte[] raw = key.getBytes();
                SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
                Cipher cipher = Cipher
                        .getInstance(TRANSFORMATION);
                IvParameterSpec iv = new IvParameterSpec(IV.getBytes());
                cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
                decrypted = cipher.doFinal(data);
            } catch (Exception e) {
            }
        }

        return decrypted;
    }
}
