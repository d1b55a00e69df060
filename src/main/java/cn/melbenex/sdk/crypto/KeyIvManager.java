/*
 * Hands out the key and IV for content encryption and runs AES/CBC with them. generateKeyMaterial
 * returns the fixed pair once both halves were set through setKeyAndIv, and otherwise draws 16
 * random bytes for each from one shared SecureRandom; both methods hold the instance lock, so a
 * pair is never read half-set. encrypt and decrypt take the key and IV explicitly, so decryption
 * needs the same KeyMaterial that encryption used.
 */
package cn.melbenex.sdk.crypto;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Content keys: a 16-byte AES key and IV for one request (AES/CBC/PKCS5Padding), fresh each time
 * unless a fixed pair was set.
 */
public class KeyIvManager {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final KeyIvManager INSTANCE = new KeyIvManager();
    private final SecureRandom random = new SecureRandom();
    private byte[] fixedKey;
    private byte[] fixedIv;

    public static KeyIvManager getInstance() {
        return INSTANCE;
    }

    public static class KeyMaterial {
        private final byte[] key;
        private final byte[] iv;

        KeyMaterial(byte[] key, byte[] iv) {
            this.key = key;
            this.iv = iv;
        }

        public byte[] getKey() {
            return key;
        }

        public byte[] getIv() {
            return iv;
        }
    }

    public synchronized void setKeyAndIv(byte[] key, byte[] iv) {
        fixedKey = key;
        fixedIv = iv;
    }

    public synchronized KeyMaterial generateKeyMaterial() {
        // Setting only one of the two, or passing null, leaves generation random.
        if (fixedKey != null && fixedIv != null) {
            return new KeyMaterial(fixedKey, fixedIv);
        }
        // 16 bytes gives an AES-128 key and the one-block IV that CBC requires.
        byte[] key = new byte[16];
        byte[] iv = new byte[16];
        random.nextBytes(key);
        random.nextBytes(iv);
        return new KeyMaterial(key, iv);
    }

    public byte[] encrypt(byte[] data, byte[] key, byte[] iv) throws Exception {
        return run(Cipher.ENCRYPT_MODE, data, key, iv);
    }

    /**
     * Null when the bytes cannot be decrypted with this key and IV.
     */
    public byte[] decrypt(byte[] data, byte[] key, byte[] iv) {
        try {
            return run(Cipher.DECRYPT_MODE, data, key, iv);
        } catch (Exception e) {
            // Any failure, including a wrong key, a wrong IV length or bad padding, comes back as
            // null rather than an exception.
            return null;
        }
    }

    private static byte[] run(int mode, byte[] data, byte[] key, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }
}
