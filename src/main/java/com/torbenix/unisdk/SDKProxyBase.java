/*
 * Default implementation of SDKProxyInterface, covering the activity lifecycle forwards, the three
 * listener setters, login, logout, pay, player info, exit and the three JSON call channels. No
 * method keeps any argument. The listeners and the delegate handed in reach an adapter only if it
 * overrides the setter or init that receives them.
 */
package com.torbenix.unisdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * The base of every adapter: each call does nothing, so an adapter overrides only what its SDK
 * needs and may call super first.
 */
public abstract class SDKProxyBase implements SDKProxyInterface {
    /**
     * Left as is, init never calls sdkInitListener, so the game gets neither an init success nor a
     * failure.
     */
    @Override
    public void init(Activity activity, JSONObject sdkConfig, InitListener sdkInitListener, SDKDelegate sdkDelegate) { }

    @Override
    public void onCreate(Activity activity) { }

    @Override
    public void onStop(Activity activity) { }

    @Override
    public void onDestroy(Activity activity) { }

    @Override
    public void onResume(Activity activity) { }

    @Override
    public void onPause(Activity activity) { }

    @Override
    public void onStart(Activity activity) { }

    @Override
    public void onRestart(Activity activity) { }

    @Override
    public void onNewIntent(Activity activity, Intent intent) { }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) { }

    @Override
    public void onConfigurationChanged(Activity activity, Configuration newConfig) { }

    @Override
    public void onSaveInstanceState(Activity activity, Bundle outState) { }

    @Override
    public void onWindowFocusChanged(Activity activity, boolean hasFocus) { }

    @Override
    public void setAuthListener(Activity activity, AuthListener listener) { }

    @Override
    public void setPayListener(Activity activity, PayListener payListener) { }

    @Override
    public void setExitListener(Activity activity, ExitListener exitListener) { }

    @Override
    public void login(Activity activity, JSONObject extParam) { }

    @Override
    public void logout(Activity activity, JSONObject extParam) { }

    @Override
    public void pay(Activity activity, String orderId, JSONObject order) { }

    @Override
    public void setPlayerInfo(Activity activity, String type, JSONObject playerInfo) { }

    @Override
    public void exit(Activity activity) { }

    /**
     * The default never calls the delegate back, so a caller waiting on cbID gets no answer.
     */
    @Override
    public void jsonAsyncCall(String callType, int cbID, String json, byte[] chunk) { }

    @Override
    public String jsonSyncCall(String callType, String json, byte[] chunk) {
        // null stands for no result; an adapter that does not override this answers every sync
        // call with null.
        return null;
    }

    @Override
    public void jsonCast(String callType, String json, byte[] chunk) { }
}
