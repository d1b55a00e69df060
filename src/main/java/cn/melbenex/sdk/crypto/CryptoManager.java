/*
 * Holds the interface keys in a single shared instance. The first setKey call fixes the primary
 * key, and later calls replace the secondary key. encrypt and its Base64 variants use the
 * secondary key once one exists and throw on failure. The WithPrimary methods always use the first
 * key and turn failures into null.
 */
package cn.melbenex.sdk.crypto;

import android.util.Base64;

import cn.melbenex.library.log.NGLog;

/**
 * 接口密钥:主密钥、后设置的密钥及其版本号
 */
public class CryptoManager {

    private static NGLog log=NGLog.createNGLog(CryptoManager.class.getName());
    private byte[] primaryKey;
    private byte[] secondaryKey;
    /**
     * Stays -1 until the first setKey call.
     */
    private int version=-1;//设置密钥时更新版本号

    private static CryptoManager instance=new CryptoManager();
    private CryptoManager() {}
    public static CryptoManager getInstance() { return instance; }

    private byte[] activeKey(){
        return secondaryKey!=null?secondaryKey:primaryKey;
    }
    public int getVersion(){
        return version;
    }

    public  byte[] encrypt(byte[] data) throws Exception{
        return AesCipher.encrypt(data,activeKey());
    }

    public String encryptToBase64(byte[] data) throws Exception {
        // Flag 0 is Base64.DEFAULT, which inserts line breaks into long output.
        return new String(Base64.encode(encrypt(data),0));
    }

    public String encryptString(String string)throws Exception{
        return new String(Base64.encode(encrypt(string.getBytes("utf-8")),0));
    }

    /**
     * 使用主密钥加密
     */
    public byte[] encryptWithPrimary(byte[]data){
        byte[] cipherBytes=null;
        try {
            cipherBytes=AesCipher.encrypt(data,primaryKey);
        }catch (Exception e){
            log.w(e);
        }
        return cipherBytes;
    }

    /**
     * 使用主密钥解密
     */
    public byte[] decryptWithPrimary(byte[] cipherBytes){
        byte[]data=null;
        try {
            data=AesCipher.decrypt(cipherBytes,primaryKey);
        }catch (Exception e){
            log.w(e);
        }
        return data;
    }


    /**
     * Example: setKey(1,a) then setKey(2,b) leaves primary a, active key b and version 2; a third
     * call setKey(3,c) replaces b with c.
     */
    public void setKey(int version,byte[] key){
        if(primaryKey==null) {primaryKey=key;}
        else {secondaryKey=key;}
        this.version=version;
    }
}
