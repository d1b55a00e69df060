/*
 * Bridges the host plugin framework to the XDataEngine analytics singleton. init fills a partial
 * InitParam from the plugin config and package info, then reports success at once. The engine
 * itself is set up only when a CAST_INIT_JF cast arrives, and that step completes the same
 * InitParam. jsonCast routes the three cast types, and the Activity lifecycle callbacks are
 * forwarded to the engine. Because initWithConfig writes into mInitParam, it depends on init
 * having run with a non-null plugin config.
 */
package com.torbenix.unisdk.jf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.util.Base64;

import cn.melbenex.sdk.export.AgaConfig;
import cn.melbenex.sdk.export.InitParam;

import com.torbenix.ejoysdk.EjoyPreference;
import com.torbenix.ejoysdk.utils.LogUtil;
import com.torbenix.unisdk.InitListener;
import com.torbenix.unisdk.SDKDelegate;
import com.torbenix.unisdk.SDKProxyBase;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VendorSDK extends SDKProxyBase {
    private static final String vendor_name = "JF";
    private static final String TAG = vendor_name;

    /**
     * Cast type names matched in jsonCast; any other type string is ignored without logging beyond
     * the initial line.
     */
    private static final String CAST_INIT_JF = "CAST_INIT_JF";
    private static final String CAST_COMMIT_EVENT = "CAST_COMMIT_EVENT";
    private static final String CAST_UPDATE_DATA = "CAST_UPDATE_DATA";

    /**
     * Preference key holding the lastUpdateTime last seen by checkEvent, so sdk.install is sent
     * once per install or update.
     */
    private static final String SP_KEY_LAST_UPDATE_TIME = "sp_key_last_update_time";

    /**
     * Built in two stages: initParam sets gameId, appId, sdkVer and bizSrc, then initWithConfig
     * adds channelId and fills empty ids. It stays null when the plugin config was null.
     */
    private InitParam mInitParam;

    /**
     * Package timestamps in milliseconds since the epoch, or 0 when the package lookup failed.
     */
    private long mFirstInstallTime;
    private long mLastUpdateTime;

    @Override
    public String getSDKName() {
        return vendor_name;
    }

    @Override
    public void init(Activity activity, JSONObject pluginCfg, final InitListener l,
                     SDKDelegate delegate) {
        super.init(activity, pluginCfg, l, delegate);
        initParam(activity, pluginCfg);
        // Success is reported before the engine is initialized; that happens later on
        // CAST_INIT_JF.
        l.onInitSuccess(vendor_name);
    }

    @Override
    public void onResume(Activity activity) {
        super.onResume(activity);
        // The lifecycle calls only queue messages on the engine's state machine and return
        // immediately.
        XDataEngine.getInstance().onResume();
    }

    @Override
    public void onPause(Activity activity) {
        super.onPause(activity);
        XDataEngine.getInstance().onPause();
    }

    @Override
    public void onDestroy(Activity activity) {
        super.onDestroy(activity);
        XDataEngine.getInstance().onDestroy();
    }

    @Override
    public void jsonCast(String type, String jsonStr, byte[] data) {
        // toJson never returns null: an empty or malformed string becomes an empty object, so the
        // handlers' null branches are not reached from here.
        JSONObject json = toJson(jsonStr);
        LogUtil.i(TAG, "jsonCast, callType:" + type + ", json:" + jsonStr);
        // Switching on a String throws NullPointerException when type is null.
        switch (type) {
            case CAST_INIT_JF:
                initWithConfig(json);
                break;
            case CAST_COMMIT_EVENT:
                commitEvent(json);
                break;
            case CAST_UPDATE_DATA:
                onUpdate(json);
                break;
        }
    }

    /**
     * optString returns "" for missing keys, so gameId and appId may be empty here; initWithConfig
     * later fills them.
     */
    private void initParam(Context context, JSONObject pluginCfg) {
        if (pluginCfg != null) {
            mInitParam = new InitParam();
            mInitParam.context = context.getApplicationContext();
            mInitParam.gameId = pluginCfg.optString(LuaConstants.ConfigKey.GAME_ID);
            mInitParam.appId = pluginCfg.optString(LuaConstants.ConfigKey.APP_ID);
            // sdkVer is the host app's versionName, or "" if the lookup throws.
            mInitParam.sdkVer = getVersionName(context);
            mInitParam.bizSrc = pluginCfg.optString(LuaConstants.ConfigKey.SRC);//采管的渠道
            mFirstInstallTime = getPackageFirstInstallTime(context);
            mLastUpdateTime = getPackageLastUpdateTime(context);
        }
    }

    private void initWithConfig(JSONObject jsonObject) {
        if (jsonObject == null) {
            LogUtil.e(TAG, "initWithConfig failed, configJson is null!");
        } else {
            // channelId is overwritten on every setup cast; a missing key sets it to "".
            String channelId = jsonObject.optString(LuaConstants.ConfigKey.CHANNEL_ID);
            mInitParam.channelId = channelId;
            //game_id
            String gameId = jsonObject.optString(LuaConstants.ConfigKey.GAME_ID);
            // Fallback example: if the plugin config lacked game_id and the payload has "123",
            // then gameId becomes "123".
            if (TextUtils.isEmpty(mInitParam.gameId)) {
                mInitParam.gameId = gameId;
                LogUtil.i(TAG, "initWithConfig, jf parameter gameId is empty, use ejoy gameId instead! " + gameId);
            }
            //app_id
            if (TextUtils.isEmpty(mInitParam.appId)) {
                // appId falls back to the payload's game_id, not to the plugin's, so with the
                // example above appId is also "123".
                mInitParam.appId = gameId;
                LogUtil.i(TAG, "initWithConfig, jf parameter appId is empty, use ejoy gameId instead!" + gameId);
            }

            String api_server = jsonObject.optString(LuaConstants.ConfigKey.API_SERVER);
            String cert_base64 = jsonObject.optString(LuaConstants.ConfigKey.CERT_BASE64);
            // A missing cert_base64 becomes "", which decodes to an empty byte array.
            byte[] cert_value = Base64.decode(cert_base64, Base64.DEFAULT);
            String cert_name = jsonObject.optString(LuaConstants.ConfigKey.CERT_NAME);
            boolean debuggable = jsonObject.optBoolean(LuaConstants.ConfigKey.DEBUGGABLE, false);
            // Each optInt fallback applies when the key is missing or not convertible to an int;
            // numeric strings such as "300" are coerced.
            int heart_time = jsonObject.optInt(LuaConstants.ConfigKey.HEART_TIME, 120000);
            int max_store_size = jsonObject.optInt(LuaConstants.ConfigKey.MAX_STORE_SIZE, 10000);
            int max_upload_count = jsonObject.optInt(LuaConstants.ConfigKey.MAX_UPLOAD_COUNT, 50);
            int retry_count = jsonObject.optInt(LuaConstants.ConfigKey.RETRY_COUNT, 1);
            int upload_time = jsonObject.optInt(LuaConstants.ConfigKey.UPLOAD_TIME, 30000);
            int expire_day = jsonObject.optInt(LuaConstants.ConfigKey.EXPIRE_DAY, 7);
            boolean uploadInternalEvents = jsonObject.optBoolean(LuaConstants.ConfigKey.UPLOAD_INTERNAL_EVENTS_ENABLE, false);

            JSONArray white_privacy_fields_obj = jsonObject.optJSONArray(LuaConstants.ConfigKey.WHITE_PRIVACY_FIELDS);
            // A missing array yields a zero-length array, so the loop is skipped and the builder
            // receives an empty array rather than null. For example, ["a",1] becomes {"a","1"}.
            String[] white_privacy_fields = new String[white_privacy_fields_obj != null ? white_privacy_fields_obj.length() : 0];
            for (int i = 0; i < white_privacy_fields.length; i++) {
                white_privacy_fields[i] = white_privacy_fields_obj.optString(i);
            }

            JSONArray white_event_prefix_arr_obj = jsonObject.optJSONArray(LuaConstants.ConfigKey.WHITE_EVENT_PREFIX_ARR);
            String[] white_event_prefix_arr = new String[white_event_prefix_arr_obj != null ? white_event_prefix_arr_obj.length() : 0];
            for (int i = 0; i < white_event_prefix_arr.length; i++) {
                white_event_prefix_arr[i] = white_event_prefix_arr_obj.optString(i);
            }

            // Every setting is passed explicitly, so the defaults above replace anything the
            // builder would otherwise use.
            AgaConfig agaConfig = new AgaConfig.Builder().setAgaApiServer(api_server).setCAData(cert_name, cert_value).debuggable(debuggable).
                            setHeartTime(heart_time).setMaxStoreSize(max_store_size).setMaxUpload(max_upload_count).setRetryCount(retry_count).
                            setUploadTime(upload_time).setWhitePrivacyFields(white_privacy_fields).setWhiteEventPrefixArr(white_event_prefix_arr).
                            setExpire(expire_day).setUploadInternalEventsEnable(uploadInternalEvents).build();
            // Only queues MSG_INIT. A repeated setup cast queues another init carrying the same
            // mInitParam object.
            XDataEngine.getInstance().init(mInitParam, agaConfig);
        }
    }

    private void commitEvent(JSONObject jsonObject) {
        if (jsonObject == null) {
            LogUtil.e(TAG, "commitEvent failed, data json is null!");
        } else {
            // event name
            String eventName = jsonObject.optString(LuaConstants.ParamKey.EVENT_NAME);
            // Events without a name are dropped after logging; nothing reaches the engine.
            if (TextUtils.isEmpty(eventName)) {
                LogUtil.e(TAG, "commitEvent failed, event_name is empty!");
            } else {
                // params
                JSONObject params = jsonObject.optJSONObject(LuaConstants.ParamKey.PARAMS);
                // A non-null params object sends XDataEngine down its role or pass-through branch
                // instead of its empty-map branch.
                if (params == null) {
                    params = new JSONObject();
                }
                // Runs first, so any sdk.install event is queued ahead of the event being
                // committed.
                checkEvent(eventName);
                XDataEngine.getInstance().commitEvent(eventName, params);
            }
        }
    }

    /**
     * 该函数会在每次事件上报之前调用
     *
     * @param eventName
     */
    private void checkEvent(String eventName) {
        if ("sdk.startup.success".equals(eventName)) {
            long lastUpdateTime = EjoyPreference.getLong(SP_KEY_LAST_UPDATE_TIME);
            // The stored time differs only on the first run or after the package was updated. The
            // new value is written before sending, so later startups with the same lastUpdateTime
            // send nothing. For example, after an update changes lastUpdateTime, exactly one
            // sdk.install follows the next sdk.startup.success.
            if (mLastUpdateTime != lastUpdateTime) {
                EjoyPreference.setLong(SP_KEY_LAST_UPDATE_TIME, mLastUpdateTime);

                Map<String, Object> params = new HashMap<>();
                String dateFormat = "yyyy-MM-dd HH:mm:ss";
                // SimpleDateFormat uses the device's default locale and time zone, so the strings
                // reflect local time.
                @SuppressLint("SimpleDateFormat")
                DateFormat sdf = new SimpleDateFormat(dateFormat);
                // A time that could not be read (0) is left out of the map instead of being
                // formatted as the epoch.
                if (mFirstInstallTime > 0) {
                    Date date = new Date(mFirstInstallTime);
                    String str = sdf.format(date);
                    params.put("installTime", str);
                } else {
                    LogUtil.e(TAG, "checkEvent failed, firstInstallTime is 0");
                }
                if (mLastUpdateTime > 0) {
                    Date date = new Date(mLastUpdateTime);
                    String formatDate = sdf.format(date);
                    params.put("updateTime", formatDate);
                } else {
                    LogUtil.e(TAG, "checkEvent failed, lastUpdateTime is 0");
                }
                // Uses the Map overload, so this event skips the role handling that the JSON
                // overload applies.
                XDataEngine.getInstance().commitEvent("sdk.install", params);
            }
        }
    }

    /**
     * 用来修改采集到的角色等信息
     *
     * @param jsonObject
     */
    private void onUpdate(JSONObject jsonObject) {
        // Builds a fresh InitParam holding only the keys present in the payload; unrecognized keys
        // are ignored.
        if (jsonObject == null) {
            LogUtil.e(TAG, "onUpdate failed, data json is null!");
        } else {
            InitParam initParam = new InitParam();
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                final String key = iterator.next();
                // optString stringifies non-string values; for example, a level of 5 becomes "5".
                final String value = jsonObject.optString(key);
                if (LuaConstants.RoleKey.ROLE_PLAYER_ID.equals(key)) {
                    // Role fields that are present but empty are sent as the literal "empty". For
                    // example, {"player_id":"","uid":"42"} gives roleId "empty" and accountId
                    // "42".
                    if (TextUtils.isEmpty(value)) {
                        initParam.roleId = "empty";
                    } else {
                        initParam.roleId = value;
                    }
                } else if (LuaConstants.RoleKey.ROLE_PLAYER_LEVEL.equals(key)) {
                    if (TextUtils.isEmpty(value)) {
                        initParam.roleLevel = "empty";
                    } else {
                        initParam.roleLevel = value;
                    }
                } else if (LuaConstants.RoleKey.ROLE_PLAYER_NAME.equals(key)) {
                    if (TextUtils.isEmpty(value)) {
                        initParam.roleName = "empty";
                    } else {
                        initParam.roleName = value;
                    }
                } else if (LuaConstants.RoleKey.ROLE_SERVER_ID.equals(key)) {
                    if (TextUtils.isEmpty(value)) {
                        initParam.serverId = "empty";
                    } else {
                        initParam.serverId = value;
                    }
                } else if (LuaConstants.RoleKey.ROLE_SERVER_NAME.equals(key)) {
                    if (TextUtils.isEmpty(value)) {
                        initParam.serverName = "empty";
                    } else {
                        initParam.serverName = value;
                    }
                } else if (LuaConstants.RoleKey.UID.equals(key)) {
                    if (TextUtils.isEmpty(value)) {
                        initParam.accountId = "empty";
                    } else {
                        initParam.accountId = value;
                    }
                } else if (LuaConstants.ConfigKey.CHANNEL_ID.equals(key)) {
                    initParam.channelId = value;
                } else if (LuaConstants.ConfigKey.SUB_CHANNEL.equals(key)) {
                    initParam.subChannelId = value;
                }
            }
            XDataEngine.getInstance().onUpdate(initParam);
        }
    }

    /**
     * Returns "" when the package lookup throws.
     */
    private static String getVersionName(Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            return pi.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns 0 on failure, which checkEvent treats as a missing install time.
     */
    public static long getPackageFirstInstallTime(Context context) {
        Context appContext = context.getApplicationContext();
        String packageName = appContext.getPackageName();
        try {
            PackageInfo packageInfo = appContext.getPackageManager().getPackageInfo(packageName, 0);
            return packageInfo.firstInstallTime;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns 0 on failure. A constant 0 still differs from a stored value only once, so
     * sdk.install is not repeated.
     */
    public static long getPackageLastUpdateTime(Context context) {
        Context appContext = context.getApplicationContext();
        String packageName = appContext.getPackageName();
        try {
            PackageInfo packageInfo = appContext.getPackageManager().getPackageInfo(packageName, 0);
            return packageInfo.lastUpdateTime;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    private JSONObject toJson(String jsonStr) {
        JSONObject jsonObject = new JSONObject();
        // A null or empty string skips parsing, and a parse failure keeps the empty object created
        // above.
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                jsonObject = new JSONObject(jsonStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }
}
