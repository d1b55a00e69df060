/*
 * Reads the "securityKey" string from response data passed in by ResponseParser, and reports
 * success only when it is non-empty.
 */
package cn.melbenex.sdk.security;

import cn.melbenex.sdk.remote.ResponseParser;
import cn.melbenex.sdk.utils.GsonProvider;
import com.google.gson.JsonObject;

/**
 * 安全公钥配置
 */

public class SecurityKeyConfig extends ResponseParser {

    private String securityKey;

    @Override
    protected boolean handleData(JsonObject jsonData) {
        // A missing field gives a null element, for which Gson returns null, so handleData returns
        // false.
        securityKey = GsonProvider.getGson().fromJson(jsonData.get("securityKey"), String.class);
        return securityKey != null && !securityKey.isEmpty();
    }

    public String getSecurityKey() {
        return securityKey;
    }
}
