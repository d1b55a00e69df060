/*
 * Loads a JSON list of SDK adapter classes from the app's assets, creates each one by reflection
 * through the activity's class loader, and keys them by the name each adapter reports. Android
 * lifecycle callbacks and listener setup are passed on to the registered adapters, while login,
 * pay, exit and JSON calls go only to the adapter named by the channel argument. Each adapter's
 * init reports to one shared internal listener that records a per-name result in proxyInited, and
 * once every adapter has answered, a single combined result goes to the caller's listener under
 * the channel "ALL". init must run first, because every map starts empty. Each adapter also gets a
 * callId, which is packed into activity request codes so that results can be routed back to it.
 */
package com.torbenix.unisdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SDKProxy {

    private static String TAG = "UniSDK";

    /**
     * Created lazily by getInstance and never replaced afterwards.
     */
    private static SDKProxy _sdkProxy = null;
    /**
     * Channel name used for results that cover all adapters rather than one.
     */
    private static final String CHANNEL_ALL = "ALL";
    /**
     * First callId. Each registered adapter takes the next value in config order, so three entries
     * get 2606, 2607 and 2608.
     */
    private static int SDKCallIdBase = 2606;
    /**
     * Path inside the APK's assets, opened through the AssetManager in loadSDKConfig.
     */
    private static String SdkConfigPath = "unisdk/sdkconfig.json";

    /**
     * A second init call sees this flag and goes to recheckInit instead of reloading. It is
     * cleared only when the config file cannot be loaded, so that case can retry from scratch.
     */
    private boolean initCalled = false;
    /**
     * Parsed config root, also read by getConfig for top-level keys.
     */
    private JSONObject _sdkConfig;

    /**
     * Receives only the combined "ALL" results, never per-adapter ones.
     */
    private InitListener sdkListener;

    /**
     * Shared by every adapter's init. Each answer is stored under the channel the adapter reports,
     * and the combined check runs after each one.
     */
    private InitListener checkInitResultListener = new InitListener() {
        @Override
        public void onInitSuccess(String channel) {
            // The count check in checkInitedResult works only if this channel equals the name the
            // adapter was registered under.
            proxyInited.put(channel, true);
            checkInitedResult();
        }

        @Override
        public void onInitFailure(String channel, String msg) {
            proxyInited.put(channel, false);
            // The reported channel must be a registered name, or this lookup yields null.
            String clsName = proxies.get(channel).getClass().getSimpleName();
            Log.d(TAG, "init failed " + clsName);
            checkInitedResult();
        }
    };


    /**
     * Keyed by getSDKName(). proxyCfgs uses the same keys, and proxyInited holds entries only for
     * adapters that have answered.
     */
    private HashMap<String, SDKProxyInterface> proxies = new HashMap<String, SDKProxyInterface>();
    private HashMap<String, ProxyCfg> proxyCfgs = new HashMap<String, ProxyCfg>();
    private HashMap<String, Boolean> proxyInited = new HashMap<String, Boolean>();

    /**
     * Lazy creation with no locking, so the first call is expected on a single thread.
     */
    public static SDKProxy getInstance() {
        if (_sdkProxy == null) {
            _sdkProxy = new SDKProxy();
        }
        return _sdkProxy;
    }

    private SDKProxy() {}

    /**
     * A repeat call skips config loading once the config has loaded, and only retries the proxies
     * whose init failed. The listener is replaced on every call, so results go to the latest
     * listener.
     */
    public void init(Activity activity, InitListener listener, SDKDelegate sdkDelegate) {

        Log.d(TAG, "init start");

        sdkListener = listener;
        if (initCalled) {
            recheckInit(activity, sdkDelegate);
            return;
        }
        initCalled = true;

        _sdkConfig = loadSDKConfig(activity.getAssets(), SdkConfigPath);
        if (_sdkConfig == null) {
            initCalled = false;
            listener.onInitFailure(SDKProxy.CHANNEL_ALL, "SDKConfigFile not Found");
            return;
        }

        // A local copy keeps the static base unchanged for the numbering.
        int callIdBase = SDKCallIdBase;
        // Names accepted during this pass, used to detect two entries whose adapters report the
        // same name.
        Set<String> set = new HashSet<String>();
        ClassLoader loader = activity.getClassLoader();
        try {
            // A missing or non-array "sdks" key throws JSONException, which is reported as a
            // format error.
            JSONArray sdkConfigs = _sdkConfig.getJSONArray("sdks");
            for (int i = 0; i < sdkConfigs.length(); i++) {
                JSONObject sdkCfg = sdkConfigs.getJSONObject(i);
                // every sdk entry must carry a "meta" object
                sdkCfg.getJSONObject("meta");
                String clsName = sdkCfg.getString("class");

                Log.d(TAG, "Try to load: " + clsName);

                String errMsg = "SDKClassName: " + clsName;
                String sdkName = null;
                SDKProxyInterface proxy_entry = null;
                try {
                    // newInstance needs an accessible no-argument constructor. Otherwise the
                    // IllegalAccessException or InstantiationException branches below apply.
                    Class<?> cls = loader.loadClass(clsName);
                    proxy_entry = (SDKProxyInterface) cls.newInstance();
                    sdkName = proxy_entry.getSDKName();
                    errMsg += "SDK: " + sdkName;
                } catch (IllegalAccessException e) {
                    errMsg += " illegal access error";
                    // Any failure ends the load loop. Adapters registered from earlier entries
                    // stay in the maps.
                    listener.onInitFailure(SDKProxy.CHANNEL_ALL, errMsg);
                    return;
                } catch (InstantiationException e) {
                    errMsg += " new instance error";
                    listener.onInitFailure(SDKProxy.CHANNEL_ALL, errMsg);
                    return;
                } catch (ClassNotFoundException e) {
                    errMsg += " NotFound";
                    listener.onInitFailure(SDKProxy.CHANNEL_ALL, errMsg);
                    return;
                }

                // A duplicate name aborts here because the maps are keyed by name, and a second
                // entry would overwrite the first.
                if (set.contains(sdkName)) {
                    errMsg += "SDK: " + sdkName + " conflicted";
                    listener.onInitFailure(SDKProxy.CHANNEL_ALL, errMsg);
                    return;
                }

                proxies.put(sdkName, proxy_entry);
                set.add(sdkName);
                // The callId advances only for accepted entries, so ids stay consecutive across
                // registered adapters.
                proxyCfgs.put(sdkName, new ProxyCfg(sdkCfg, callIdBase));
                callIdBase++;

                Log.d(TAG, "loaded: " + clsName);
            }
        } catch (JSONException e) {
            listener.onInitFailure(SDKProxy.CHANNEL_ALL, "SDKConfigFile format error");
            return;
        }

        Log.d(TAG, "loaded sdk: " + proxies.size());

        // Each adapter's init is started here. The combined result arrives later through
        // checkInitResultListener, and it can arrive inside this loop if an adapter answers
        // synchronously.
        if (proxies.size() > 0) {
            for (Map.Entry<String, SDKProxyInterface> entry : proxies.entrySet()) {
                SDKProxyInterface proxy = entry.getValue();
                JSONObject meta = proxyCfgs.get(proxy.getSDKName()).sdkCfg.optJSONObject("meta");
                proxy.init(activity, meta, checkInitResultListener, sdkDelegate);
            }
        } else {
            // With an empty "sdks" array there is nothing to wait for, so success is reported at
            // once.
            sdkListener.onInitSuccess(SDKProxy.CHANNEL_ALL);
        }
    }


    /**
     * This and the following lifecycle methods pass the call to every adapter in HashMap iteration
     * order, which need not match config order.
     */
    public void onCreate(Activity activity) {
        for (Map.Entry<String, SDKProxyInterface> entry : proxies.entrySet()) {
            entry.getValue().onCreate(activity);
        }
    }

    public void onStop(Activity activity) {
        for (Map.Entry<String, SDKProxyInterface> entry : proxies.entrySet()) {
            entry.getValue().onStop(activity);
        }
    }

    public void onDestroy(Activity activity) {
        for (Map.Entry<String, SDKProxyInterface> entry : proxies.entrySet()) {
            entry.getValue().onDestroy(activity);
        }
    }

    public void onResume(Activity activity) {
        for (Map.Entry<String, SDKProxyInterface> entry : proxies.entrySet()) {
            entry.getValue().onResume(activity);
        }
    }


    public void onPause(Activity activity) {
        for (Map.Entry<String, SDKProxyInterface> entry : proxies.entrySet()) {
            entry.getValue().onPause(activity);
        }
    }

    public void onStart(Activity activity) {
        for (Map.Entry<String, SDKProxyInterface> entry : proxies.entrySet()) {
            entry.getValue().onStart(activity);
        }
    }

    public void onRestart(Activity activity) {
        for (Map.Entry<String, SDKProxyInterface> entry : proxies.entrySet()) {
            entry.getValue().onRestart(activity);
        }
    }

    public void onNewIntent(Activity activity, Intent intent) {
        for (Map.Entry<String, SDKProxyInterface> entry : proxies.entrySet()) {
            entry.getValue().onNewIntent(activity, intent);
        }
    }

    /**
     * Example: requestCode 26071 gives callId 2607 and sub code 1, so the adapter holding callId
     * 2607 receives 1.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // request codes issued by startActivityForResult are callId * 10 + subRequestCode
        int callId = requestCode / 10;
        int subRequestCode = requestCode % 10;
        // A known callId sends only the sub code to the proxy that owns it, while an unknown one (an
        // activity not started through this class) is forwarded unchanged to every registered
        // proxy, so each adapter must ignore raw codes it did not issue.
        String proxyName = getProxyNameByCallId(callId);
        if (proxyName == null) {
            for (Map.Entry<String, SDKProxyInterface> entry : proxies.entrySet()) {
                entry.getValue().onActivityResult(activity, requestCode, resultCode, data);
            }
        } else {
            proxies.get(proxyName).onActivityResult(activity, subRequestCode, resultCode, data);
        }
    }

    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
        for (Map.Entry<String, SDKProxyInterface> entry : proxies.entrySet()) {
            entry.getValue().onConfigurationChanged(activity, newConfig);
        }
    }

    public void onSaveInstanceState(Activity activity, Bundle outState) {
        for (Map.Entry<String, SDKProxyInterface> entry : proxies.entrySet()) {
            entry.getValue().onSaveInstanceState(activity, outState);
        }
    }

    public void onWindowFocusChanged(Activity activity, boolean hasFocus) {
        for (Map.Entry<String, SDKProxyInterface> entry : proxies.entrySet()) {
            entry.getValue().onWindowFocusChanged(activity, hasFocus);
        }
    }

    /**
     * Only adapters whose config "ability" array contains "ACCOUNT" get the listener. An entry
     * without that array counts as lacking the ability.
     */
    public void setAuthListener(Activity activity, AuthListener listener) {
        for (Map.Entry<String, SDKProxyInterface> entry : proxies.entrySet()) {
            SDKProxyInterface proxy = entry.getValue();
            ProxyCfg cfg = proxyCfgs.get(proxy.getSDKName());
            if (hasAbility(cfg.sdkCfg, SDKAbility.ACCOUNT)) {
                Log.d(TAG, "setup auth Listener " + proxy.getSDKName());
                proxy.setAuthListener(activity, listener);
            }
        }
    }

    /**
     * Filters on "PAY" in the same way that setAuthListener filters on ACCOUNT.
     */
    public void setPayListener(Activity activity, PayListener listener) {
        for (Map.Entry<String, SDKProxyInterface> entry : proxies.entrySet()) {
            SDKProxyInterface proxy = entry.getValue();
            ProxyCfg cfg = proxyCfgs.get(proxy.getSDKName());
            if (hasAbility(cfg.sdkCfg, SDKAbility.PAY)) {
                Log.d(TAG, "setup auth Listener " + proxy.getSDKName());
                proxy.setPayListener(activity, listener);
            }
        }
    }

    /**
     * Unlike the auth and pay setters, this one gives the listener to every adapter regardless of
     * ability.
     */
    public void setExitListener(Activity activity, ExitListener listener) {
        for (Map.Entry<String, SDKProxyInterface> entry : proxies.entrySet()) {
            SDKProxyInterface proxy = entry.getValue();
            proxy.setExitListener(activity, listener);
        }
    }

    /**
     * Returns the registered names whose "ability" array holds the enum name. The order follows
     * HashMap iteration.
     */
    public ArrayList<String> getSDKByAbility(SDKAbility ability) {
        String filter = ability.name();
        ArrayList<String> ret = new ArrayList<String>();
        try {
            for (Map.Entry<String, ProxyCfg> cfg : proxyCfgs.entrySet()) {
                JSONArray abilities = cfg.getValue().sdkCfg.getJSONArray("ability");
                for (int i = 0; i < abilities.length(); i++) {
                    String sdkAbility = abilities.getString(i);
                    if (sdkAbility.equals(filter)) {
                        ret.add(cfg.getKey());
                    }
                }
            }
        } catch (JSONException ignored) {
        }

        return ret;
    }

    /**
     * This and the other channel-routed calls do nothing when no adapter is registered under the
     * channel.
     */
    public void login(String channel, Activity activity, JSONObject extParams) {
        SDKProxyInterface proxy = proxies.get(channel);
        if (proxy != null) {
            proxy.login(activity, extParams);
        }
    }

    public void logout(String channel, Activity activity, JSONObject extParams) {
        SDKProxyInterface proxy = proxies.get(channel);
        if (proxy != null) {
            proxy.logout(activity, extParams);
        }
    }

    public void pay(String channel, Activity activity, String orderId, JSONObject order) {
        SDKProxyInterface proxy = proxies.get(channel);
        if (proxy != null) {
            proxy.pay(activity, orderId, order);
        }
    }

    public void exit(String channel, Activity activity) {
        SDKProxyInterface proxy = proxies.get(channel);
        if (proxy != null) {
            proxy.exit(activity);
        }
    }

    public void setPlayerInfo(String channel, Activity activity, String type, JSONObject playerInfo) {
        SDKProxyInterface proxy = proxies.get(channel);
        if (proxy != null) {
            proxy.setPlayerInfo(activity, type, playerInfo);
        }
    }

    /**
     * Packs the adapter's callId with a one-digit code. For example, callId 2606 and requestCode 3
     * give 26063, which onActivityResult splits back apart. Java assertions are off unless
     * enabled, so the code must stay within 0–9 by convention. name must be a registered adapter
     * name.
     */
    public void startActivityForResult(Activity activity, String name, Intent intent, int requestCode) {
        assert requestCode < 10;
        int id = getCallActivityId(name) * 10 + requestCode;
        activity.startActivityForResult(intent, id);
    }

    public SDKProxyInterface getSDKAdapter(String channel) {
        return proxies.get(channel);
    }
    public boolean isInitCalled() {
        return this.initCalled;
    }

    public enum SDKMetaConfig {
        MAIN_ACTIVITY,
    }

    /**
     * Reads a top-level config key named after the lowercased enum, so MAIN_ACTIVITY reads
     * "main_activity". Returns null when the config is not loaded or the key is absent.
     */
    public String getConfig(SDKMetaConfig key) {
        String sdkMetaKey = key.toString().toLowerCase();
        String ret = null;
        try {
            ret = _sdkConfig == null ? null : _sdkConfig.getString(sdkMetaKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * cbID is passed through unchanged so the adapter can tag its later reply.
     */
    public void jsonAsyncCall(String channel, String callType, int cbID, String json, byte[] chunk) {
        SDKProxyInterface proxy = proxies.get(channel);
        if (proxy != null) {
            proxy.jsonAsyncCall(callType, cbID, json, chunk);
        }
    }

    /**
     * Returns null when the channel has no adapter, as well as whatever null the adapter itself
     * returns.
     */
    public String jsonSyncCall(String channel, String callType, String json, byte[] chunk) {
        SDKProxyInterface proxy = proxies.get(channel);
        if (proxy != null) {
            return proxy.jsonSyncCall(callType, json, chunk);
        }
        return null;
    }

    /**
     * No reply is expected, and an unknown channel is ignored.
     */
    public void jsonCast(String channel, String callType, String json, byte[] chunk) {
        SDKProxyInterface proxy = proxies.get(channel);
        if (proxy != null) {
            proxy.jsonCast(callType, json, chunk);
        }
    }

    /**
     * Names must match the strings in each entry's "ability" array exactly, because matching uses
     * equals on name().
     */
    public enum SDKAbility {
        ACCOUNT,
        PAY,
        AD,
        ANALYSIS,
    }


    /**
     * Throws NullPointerException for a name with no config entry.
     */
    private int getCallActivityId(String name) {
        return proxyCfgs.get(name).callId;
    }

    /**
     * Linear scan. callIds are unique, so at most one entry matches. Returns null for ids outside
     * the assigned range.
     */
    private String getProxyNameByCallId(int id) {
        String key = null;
        for (Map.Entry<String, ProxyCfg> pair : proxyCfgs.entrySet()) {
            if (pair.getValue().callId == id) {
                key = pair.getKey();
                break;
            }
        }
        return key;
    }

    /**
     * Pairs a raw config entry with the callId assigned at load time.
     */
    private class ProxyCfg {
        public JSONObject sdkCfg;
        public int callId;
        public ProxyCfg(JSONObject cfg, int callId) {
            this.sdkCfg = cfg;
            this.callId = callId;
        }
    }

    /**
     * Reads the whole asset in one buffer. Returns null for a missing file or invalid JSON, and
     * init reports both cases as "not found".
     */
    private JSONObject loadSDKConfig(AssetManager mgr, String filename) {
        JSONObject jsonObject = null;
        try {
            InputStream input = mgr.open(filename);
            byte[] data = new byte[input.available()];
            input.read(data);
            input.close();
            // Decodes with the platform default charset, which is UTF-8 on Android.
            String jsonStr = new String(data);

            jsonObject = new JSONObject(jsonStr);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Returns false, after printing the exception, when the entry has no "ability" array.
     */
    private boolean hasAbility(JSONObject cfg, SDKAbility ability) {
        String filter = ability.name();
        try {
            JSONArray abilities = cfg.getJSONArray("ability");
            for (int i = 0; i < abilities.length(); i++) {
                String sdkAbility = abilities.getString(i);
                if (sdkAbility.equals(filter)) {
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void recheckInit(Activity activity, SDKDelegate sdkDelegate) {
        // check init result, if failed delete from map and recall init
        if (proxyInited.size() == proxies.size()) {
            HashMap<String, SDKProxyInterface> proxiesInitFail = new HashMap<String, SDKProxyInterface>();

            for (Map.Entry<String, Boolean> entry : proxyInited.entrySet()) {
                if (!entry.getValue()) {
                    proxiesInitFail.put(entry.getKey(), proxies.get(entry.getKey()));
                }
            }

            if (proxiesInitFail.size() == 0) {
                sdkListener.onInitSuccess(SDKProxy.CHANNEL_ALL);
                return;
            }

            // Failed names are removed first, so the count stays below the total until those
            // adapters answer again, and checkInitedResult stays quiet until then.
            for (Map.Entry<String, SDKProxyInterface> entry : proxiesInitFail.entrySet()) {
                proxyInited.remove(entry.getKey());
            }
            for (Map.Entry<String, SDKProxyInterface> entry : proxiesInitFail.entrySet()) {
                SDKProxyInterface proxy = entry.getValue();
                JSONObject meta = proxyCfgs.get(proxy.getSDKName()).sdkCfg.optJSONObject("meta");
                proxy.init(activity, meta, checkInitResultListener, sdkDelegate);
            }
        } else {
            sdkListener.onInitFailure(SDKProxy.CHANNEL_ALL, "init recheck error");
        }
    }

    /**
     * Runs after each adapter answer but acts only when every adapter has answered. Example: with
     * adapters a, b and c where only b fails, the caller gets "Error SDK b,".
     */
    private void checkInitedResult() {
        if (proxyInited.size() == proxies.size()) {
            boolean ret = true;
            String errorSDK = "";
            for (Map.Entry<String, Boolean> entry : proxyInited.entrySet()) {
                if (!entry.getValue()) {
                    String sdkName = entry.getKey();
                    errorSDK += sdkName + ",";
                }
                // The non-short-circuit AND keeps the loop visiting every entry, so every failing
                // name gets into errorSDK.
                ret = ret & entry.getValue();
            }

            if (ret) {
                sdkListener.onInitSuccess(SDKProxy.CHANNEL_ALL);
            } else {
                sdkListener.onInitFailure(SDKProxy.CHANNEL_ALL, "Error SDK " + errorSDK);
            }
        }
    }

}
