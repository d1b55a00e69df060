/*
 * Parses a "version|Base64" key line and passes the version and the decoded bytes to
 * CryptoManager. loadKeyAndIv also stores a separately supplied key and IV in KeyIvManager.
 */
package cn.melbenex.sdk.security;

import android.util.Base64;
import android.util.Pair;

import cn.melbenex.sdk.crypto.CryptoManager;
import cn.melbenex.sdk.crypto.KeyIvManager;

public class KeyParser
{
    public void loadKey(String line) throws Exception
    {
        Pair<Integer, byte[]> key = parseKeyLine(line);
        CryptoManager.getInstance().setKey(key.first,key.second);
    }

    public void loadKeyAndIv(String line, byte[] key, byte[] iv) throws Exception
    {
        // The key line is loaded first, so if it fails to parse, the key and IV are not stored.
        loadKey(line);
        KeyIvManager.getInstance().setKeyAndIv(key, iv);
    }


    /**
     * 从String中解析出公钥版本号和公钥原文
     * @param line 原始公钥，格式为"版本号|Base64公钥"
     * @return 公钥版本号和公钥
     * @throws Exception
     */
    public Pair<Integer, byte[]> parseKeyLine(String line) throws Exception {
        // The pipe is escaped because split takes a regex. For example, "3|<base64>" gives version
        // 3; a missing second field throws ArrayIndexOutOfBoundsException, and a non-numeric
        // version throws NumberFormatException.
        String[] s = line.split("\\|");
        int publicKeyVer = Integer.parseInt(s[0]);
        byte[] publicKeyRaw = android.util.Base64.decode(s[1], Base64.DEFAULT);
        return Pair.create(publicKeyVer, publicKeyRaw);
    }


}
