/*
 * Callbacks an adapter makes to the game for login success or failure, logout and account switch,
 * each with extra JSON params.
 */
package com.torbenix.unisdk;

import org.json.JSONObject;

public interface AuthListener {
    enum AUTH_ERROR {
        AUTH_FAIL,
    }

    void onLoginSuccess(UserInfo userInfo, JSONObject extParams);

    void onLoginFailure(String channel, AUTH_ERROR error, String msg, JSONObject extParams);

    void onLogout(String channel, JSONObject extParams);

    void onSwitch(UserInfo userInfo, JSONObject extParams);
}
