/*
 * Contract that each adapter class named in the config implements. SDKProxy creates the adapter by
 * reflection, registers it under getSDKName(), passes its "meta" config to init, and then forwards
 * Android lifecycle callbacks, listener setup, account and pay calls, and JSON-encoded requests
 * carrying an optional byte chunk.
 */
package com.torbenix.unisdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import org.json.JSONObject;

public interface SDKProxyInterface {
    /**
     * The adapter must report through sdkInitListener using the same name getSDKName returns, or
     * the combined result is never reached.
     */
    void init(Activity activity, JSONObject sdkConfig, InitListener sdkInitListener, SDKDelegate sdkDelegate);
    String getSDKName();

    void onCreate(Activity activity);
    void onStop(Activity activity);
    void onDestroy(Activity activity);
    void onResume(Activity activity);
    void onPause(Activity activity);
    void onStart(Activity activity);
    void onRestart(Activity activity);
    void onNewIntent(Activity activity, Intent intent);
    /**
     * requestCode is either the adapter's own one-digit sub code or, for activities not started
     * through SDKProxy, the raw code passed to every adapter.
     */
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
    void onConfigurationChanged(Activity activity, Configuration newConfig);
    void onSaveInstanceState(Activity activity, Bundle outState);
    void onWindowFocusChanged(Activity activity, boolean hasFocus);

    void setAuthListener(Activity activity, AuthListener listener);
    void setPayListener(Activity activity, PayListener payListener);
    void setExitListener(Activity activity, ExitListener exitListener);
    void login(Activity activity, JSONObject extParam);
    void logout(Activity activity, JSONObject extParam);
    void pay(Activity activity, String orderId, JSONObject order);
    void setPlayerInfo(Activity activity, String type, JSONObject playerInfo);

    void exit(Activity activity);

    void jsonAsyncCall(String callType, int cbID, String json, byte[] chunk);
    String jsonSyncCall(String callType, String json, byte[] chunk);
    void jsonCast(String callType, String json, byte[] chunk);
}
