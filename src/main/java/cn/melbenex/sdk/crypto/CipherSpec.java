/*
 * Carries one request's content key and IV, the Base64 forms of them wrapped by the interface key,
 * and the cipher mode chosen for the body. Arrays are stored and returned as given, without
 * copying.
 */
package cn.melbenex.sdk.crypto;

public class CipherSpec {
    private byte[] key;
    private byte[] iv;
    private CipherMode mode;
    private String encodedKey;
    private String encodedIv;

    public CipherSpec(byte[] key, byte[] iv) {
        this.key = key;
        this.iv = iv;
    }

    public void setMode(CipherMode mode) {
        this.mode = mode;
    }

    public CipherMode getMode() {
        return mode;
    }

    public byte[] getKey() {
        return key;
    }

    public byte[] getIv() {
        return iv;
    }

    public void setEncodedKey(String encodedKey) {
        this.encodedKey = encodedKey;
    }

    public void setEncodedIv(String encodedIv) {
        this.encodedIv = encodedIv;
    }

    public String getEncodedKey() {
        return encodedKey;
    }

    public String getEncodedIv() {
        return encodedIv;
    }
}
