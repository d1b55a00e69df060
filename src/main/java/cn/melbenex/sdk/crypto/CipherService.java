/*
 * Encrypts a payload with a freshly generated content key and IV, then wraps that key and IV with
 * the interface key from CryptoManager so they can be sent with the payload. encryptBytes returns
 * both a CipherSpec, holding the raw and wrapped key material, and the ciphertext. The decrypt
 * methods take the raw key and IV back.
 */
package cn.melbenex.sdk.crypto;

import android.util.Pair;

import cn.melbenex.library.log.NGLog;

/**
 * 用内容密钥加解密数据,内容密钥由接口密钥加密
 */
public class CipherService {
    private static NGLog log = NGLog.createNGLog(CipherService.class.getName());

    public CipherService() {
    }

    /**
     * 加密字符串
     */
    public Pair<CipherSpec, byte[]> encryptString(String data) {
        // Uses the platform default charset.
        return encryptBytes(data.getBytes());
    }

    public Pair<CipherSpec, byte[]> encryptBytes(byte[] data) {
        try {
            //生成内容密钥和IV用于加密
            KeyIvManager.KeyMaterial ma = KeyIvManager.getInstance().generateKeyMaterial();
            //使用接口密钥加密这个内容密钥
            String key = CryptoManager.getInstance().encryptToBase64(ma.getKey());
            String iv = CryptoManager.getInstance().encryptToBase64(ma.getIv());
            // The spec keeps the raw key and IV for encrypting here, and the Base64 wrapped forms
            // for sending.
            CipherSpec cipherSpec = new CipherSpec(ma.getKey(), ma.getIv());
            cipherSpec.setEncodedKey(key);
            cipherSpec.setEncodedIv(iv);
            byte[] cipherData = KeyIvManager.getInstance().encrypt(data, cipherSpec.getKey(), cipherSpec.getIv());
            return Pair.create(cipherSpec, cipherData);
        } catch (Exception e) {
            // Any failure in generating, wrapping or encrypting is logged and yields null rather
            // than a partial result.
            log.w(e);
        }
        return null;
    }

    /**
     * 使用密钥material解密
     */
    public byte[] decryptWithSpec(byte[] cipherBytes, CipherSpec decryptionSpec) {
        // Empty or missing input, or no spec, returns null without calling the cipher.
        if (cipherBytes == null || cipherBytes.length == 0 || decryptionSpec == null) return null;
        return KeyIvManager.getInstance().decrypt(cipherBytes, decryptionSpec.getKey(), decryptionSpec.getIv());
    }

    /**
     * 使用密钥aesKey和aesIv解密
     */
    public byte[] decryptWithKeys(byte[] cipherBytes, byte[] aesKey, byte[] aesIv) {
        return KeyIvManager.getInstance().decrypt(cipherBytes, aesKey, aesIv);
    }
}
