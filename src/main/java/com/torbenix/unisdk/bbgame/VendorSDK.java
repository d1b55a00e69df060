/*
 * Adapts the BBGame SDK to the SDKProxyBase interface. init reads config from the meta JSON and
 * starts the SDK, while login, logout, pay, role submission, customer service and account center
 * calls are forwarded to BBGameSdk.defaultSdk(). Results come back asynchronously through
 * sdkEventReceiver and are passed to the init, auth and pay listeners, so each listener must be
 * set before the SDK reports the matching event. Push events from the Firebase service and from
 * the launch intent go through the static onEvent, which queues them in eventList until the
 * CAST_LUA_INIT_FINISH cast flushes them to the SDKDelegate. Firebase token and topic requests
 * arrive through jsonAsyncCall and are answered through onAsyncCallback.
 */
package com.torbenix.unisdk.bbgame;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.bbgame.sdk.BBGameSdk;
import com.bbgame.sdk.api.model.ResultModel;
import com.bbgame.sdk.event.SDKEventReceiver;
import com.bbgame.sdk.event.Subscribe;
import com.bbgame.sdk.exception.ActivityNullPointerException;
import com.bbgame.sdk.param.SDKParams;
import com.torbenix.ejoysdk.utils.LogUtil;
import com.torbenix.unisdk.AuthListener;
import com.torbenix.unisdk.ExitListener;
import com.torbenix.unisdk.InitListener;
import com.torbenix.unisdk.PayListener;
import com.torbenix.unisdk.SDKDelegate;
import com.torbenix.unisdk.SDKProxyBase;
import com.torbenix.unisdk.UserInfo;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class VendorSDK extends SDKProxyBase {
    private static final String tag = "BBG";
    private static final String vendor_name = "BBG";
    private static final String EJOY_PREFIX = "ejoy:";
    /**
     * Event type names handed to the delegate by onEvent. The Firebase service sends the
     * RECEIVED_INAPP and MESSAGE types, and parseExtra sends the NOTIFICATION and OPEN pair.
     */
    public static final String EVT_ON_SERVER_NOTIFICATION = "EVT_ON_SERVER_NOTIFICATION";
    public static final String EVT_ON_SERVER_NOTIFICATION_OPEN = "EVT_ON_SERVER_NOTIFICATION_OPEN";
    public static final String EVT_ON_SERVER_NOTIFICATION_RECEIVED_INAPP = "EVT_ON_SERVER_NOTIFICATION_RECEIVED_INAPP";
    public static final String EVT_ON_SERVER_MESSAGE = "EVT_ON_SERVER_MESSAGE";

    /**
     * Keys read from the meta JSON in init. Every one of them is required, since getString throws
     * when a key is absent.
     */
    private static final String CONFIG_KEY_GAME_ID = "game_id";
    private static final String CONFIG_KEY_PKG_ID = "package_id";
    private static final String CONFIG_KEY_GAME_CHANNEL = "game_channel";
    private static final String CONFIG_KEY_GAME_REGION = "game_region";
    private static final String CONFIG_KEY_APPSFLYER_KEY = "appsflyer_key";
    private static final String CONFIG_KEY_SERVER_ADDRESS = "server_address";
    private static final String CONFIG_KEY_LOG_SWITCH = "log_switch";

    /**
     * Call types handled by jsonCast; any other call type is ignored there.
     */
    private static final String CAST_SHOW_CUSTOMER = "CAST_SHOW_CUSTOMER";
    private static final String CAST_SHOW_USER_CENTER = "CAST_SHOW_USER_CENTER";
    /**
     * Keys read from the pay info JSON. The product ID and CP order ID are required, while the two
     * callback fields fall back to empty strings through optString.
     */
    private static final String STRING_PAY_PRODUCT_ID = "payProductID";
    private static final String STRING_PAY_CALLBACK_URL = "payCallbackURL";
    private static final String STRING_PAY_CALLBACK_PARAMS = "payCallbackParams";
    private static final String STRING_CP_ORDERID = "cpOrderId";
    public static final String CAST_LUA_INIT_FINISH = "CAST_LUA_INIT_FINISH";
    /**
     * Static because the static onEvent uses it. It is assigned in init and shared by every
     * delivery path.
     */
    private static SDKDelegate mSDKDelegate;
    /**
     * Stays false until the CAST_LUA_INIT_FINISH cast arrives, and while it is false onEvent
     * queues events instead of delivering them. It is never reset, so every later event goes
     * straight to the delegate.
     */
    private static boolean isLuaInitFinish = false;
    /**
     * Events raised before Lua init finished. onLuaInitFinish delivers them in arrival order and
     * then clears the list.
     */
    private static ArrayList<Event> eventList = new ArrayList<>();

    /**
     * Weak reference so the activity can still be collected. Every entry point replaces it with
     * the latest activity, so readers must handle get() returning null.
     */
    private WeakReference<Activity> mActivityRef;
    private String mGameId;
    private String mPackageId;
    private String mGameChannel;
    private String mGameRegion;
    private String mAppsflyerKey;
    private String mServerAddress;
    private boolean mLogSwitch;

    /**
     * Set on ENTERGAME and cleared on EXITGAME. pay adds role fields only while this is set, and
     * showCustomer refuses to open without it.
     */
    private RoleData mRoleData;// 角色信息

    private AuthListener mAuthListener;
    private InitListener mInitListener;
    private PayListener mPayListener;
    private ExitListener mExitListener;

    private SDKEventReceiver sdkEventReceiver = new SDKEventReceiver() {
        private int initTimes = 0;

        @Subscribe(event = 1)
        private void onInitSucc() {
            LogUtil.i(tag, "初始化成功");
            mInitListener.onInitSuccess(vendor_name);
        }

        @Subscribe(event = 2)
        private void onInitFailed(String desc) {
            LogUtil.i(tag, "初始化失败:" + desc + " ,2s 后再次初始化");

            // Retries init 2000 ms later on the main looper, passing whatever activity
            // mActivityRef holds at that moment.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    doInit(mActivityRef.get());
                }
            }, 2000);
        }

        @Subscribe(event = 4)
        private void onLoginSucc(String token) {
            LogUtil.i(tag, "sdk登录成功");
            // Only the token is known at this point, so userId and channelProductCode are sent as
            // empty strings and the channel is set to the vendor name.
            UserInfo userInfo = new UserInfo();
            userInfo.channel = vendor_name;
            userInfo.token = token;
            userInfo.userId = "";
            userInfo.channelProductCode = "";
            mAuthListener.onLoginSuccess(userInfo, null);
        }

        @Subscribe(event = 5)
        private void onLoginFailed(String desc) {
            LogUtil.i(tag, "sdk登录失败:" + desc);
            mAuthListener.onLoginFailure(vendor_name, AuthListener.AUTH_ERROR.AUTH_FAIL, desc, null);
        }

        @Subscribe(event = 13)
        private void onLogoutSuccess() {
            LogUtil.i(tag, "sdk注销账号成功");
            mAuthListener.onLogout(vendor_name, null);
        }

        // A logout failure is only logged; the auth listener hears nothing.
        @Subscribe(event = 14)
        private void onLogoutFailed(String message) {
            LogUtil.i(tag, "sdk注销账号失败");
        }

        @Subscribe(event = 7)
        private void onPaySucc(ResultModel resultModel) {
            // The SDK result model is not read here, and the listener receives an empty order ID.
            mPayListener.onSuccess(vendor_name, "", null);
        }

        @Subscribe(event = 8)
        private void onPayUserExit(ResultModel resultModel) {
            // The SDK message becomes the failure text, reported with an empty order ID and
            // PAY_CANCEL.
            mPayListener.onFailure(vendor_name, "", PayListener.PAY_ERROR.PAY_CANCEL, resultModel.getMsg(), null);
        }
    };

    @Override
    public String getSDKName() {
        return vendor_name;
    }

    @Override
    public void init(Activity mainAct, JSONObject meta, InitListener listener, SDKDelegate delegate) {
        mActivityRef = new WeakReference<>(mainAct);
        mInitListener = listener;
        mSDKDelegate = delegate;

        try {
            mGameId = meta.getString(CONFIG_KEY_GAME_ID);
            mPackageId = meta.getString(CONFIG_KEY_PKG_ID);
            mGameChannel = meta.getString(CONFIG_KEY_GAME_CHANNEL);
            mGameRegion = meta.getString(CONFIG_KEY_GAME_REGION);
            mAppsflyerKey = meta.getString(CONFIG_KEY_APPSFLYER_KEY);
            mServerAddress = meta.getString(CONFIG_KEY_SERVER_ADDRESS);
            // Only the exact string "true" turns this on. A missing key throws before this line,
            // and init is reported as failed.
            mLogSwitch = "true".equals(meta.getString(CONFIG_KEY_LOG_SWITCH));
        } catch (JSONException e) {
            e.printStackTrace();
            mInitListener.onInitFailure(vendor_name, e.getMessage());
            return;
        }

        doInit(mainAct);
    }

    /**
     * Builds SDKParams from the stored config fields, renaming keys for the SDK (game_id becomes
     * gameId, appsflyer_key becomes af_key), then registers the receiver and calls initSdk. It
     * reads fields rather than meta because the retry in onInitFailed calls it too. An
     * ActivityNullPointerException is reported to the init listener.
     */
    private void doInit(Activity mainAct) {
        try {
            SDKParams params = new SDKParams();
            params.put("gameId", mGameId);
            params.put("packageId", mPackageId);
            params.put("game_channel", mGameChannel);
            params.put("game_region", mGameRegion);
            params.put("af_key", mAppsflyerKey);
            params.put("server_address", mServerAddress);
            // The log switch read from config is sent under the test_server_enable key.
            params.put("test_server_enable", mLogSwitch);

            // Registered before initSdk so the receiver is already in place when the init result
            // arrives.
            BBGameSdk.defaultSdk().registerSDKEventReceiver(sdkEventReceiver);
            BBGameSdk.defaultSdk().initSdk(mainAct, params);
        } catch (ActivityNullPointerException e) {
            e.printStackTrace();
            mInitListener.onInitFailure(vendor_name, e.getMessage());
        }
    }


    @Override
    public void setAuthListener(Activity mainAct, AuthListener listener) {
        super.setAuthListener(mainAct, listener);
        mActivityRef = new WeakReference<>(mainAct);
        mAuthListener = listener;
    }

    @Override
    public void setPayListener(Activity mainAct, PayListener listener) {
        super.setPayListener(mainAct, listener);
        mActivityRef = new WeakReference<>(mainAct);
        mPayListener = listener;
    }

    @Override
    public void setExitListener(Activity mainAct, ExitListener listener) {
        super.setExitListener(mainAct, listener);
        mActivityRef = new WeakReference<>(mainAct);
        mExitListener = listener;
    }

    @Override
    public void login(Activity mainAct, JSONObject extParams) {
        mActivityRef = new WeakReference<Activity>(mainAct);
        try {
            BBGameSdk.defaultSdk().login(mainAct, null);
        } catch (ActivityNullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void logout(Activity mainAct, JSONObject extParams) {
        mActivityRef = new WeakReference<Activity>(mainAct);
        try {
            BBGameSdk.defaultSdk().logout(mainAct, null);
        } catch (ActivityNullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setPlayerInfo(Activity mainAct, String type, JSONObject info) {
        super.setPlayerInfo(mainAct, type, info);
        mActivityRef = new WeakReference<>(mainAct);

        LogUtil.i(tag, "Java setPlayerInfo: " + info.toString());
        // Only ENTERGAME submits role data and EXITGAME forgets it. Other types, such as
        // createRole or updates, are just logged.
        if (PlayInfoType.ENTERGAME.equals(type)) {
            SDKParams params = new SDKParams();
            try {
                mRoleData = new RoleData();
                // player_id, player_name and server_id are required, and level defaults to "1".
                // The zone ID is always "1", and server_id becomes the zone name. For example,
                // {player_id: "9", player_name: "A", server_id: "s1"} submits role_level "1",
                // zone_id "1" and zone_name "s1".
                mRoleData.roleId = info.getString("player_id");
                mRoleData.roleName = info.getString("player_name");
                mRoleData.roleLevel = info.optString("level", "1");
                mRoleData.zoneId = "1";
                mRoleData.zoneName = info.getString("server_id");

                params.put("role_id", mRoleData.roleId);// 角色ID
                params.put("role_name", mRoleData.roleName); // 角色名称
                params.put("role_level", mRoleData.roleLevel);// 角色等级
                params.put("zone_id", mRoleData.zoneId);// 所在区服id
                params.put("zone_name", mRoleData.zoneName); //所在区服名称
                BBGameSdk.defaultSdk().submitRoleData(mainAct, params);// 游戏在进入游戏后调用此方法上传角色数据
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (PlayInfoType.EXITGAME.equals(type)) {
            mRoleData = null;
        } else {
            LogUtil.i(tag, "Java do not submit role data to bbg, type is not enter game, type:" + type);
        }
    }

    @Override
    public void pay(Activity mainAct, String cpOrderID, JSONObject info) {
        mActivityRef = new WeakReference<>(mainAct);
        try {
            SDKParams params = new SDKParams();
            if (mRoleData != null) {
                params.put("role_id", mRoleData.roleId);
                params.put("role_name", mRoleData.roleName);
                params.put("zone_id", mRoleData.zoneId);
                params.put("zone_name", mRoleData.zoneName);
            }

            params.put("pay_way", "google");
            params.put("product_id", info.getString(STRING_PAY_PRODUCT_ID));
            params.put("cp_order_id", info.getString(STRING_CP_ORDERID));
            params.put("callback_info", info.optString(STRING_PAY_CALLBACK_PARAMS));
            params.put("notify_url", info.optString(STRING_PAY_CALLBACK_URL));
            BBGameSdk.defaultSdk().pay(mainAct, params);
        } catch (Exception e) {
            e.printStackTrace();
            mPayListener.onFailure(vendor_name, cpOrderID, PayListener.PAY_ERROR.PAY_CANCEL, e.getMessage(), null);
        }
    }

    @Override
    public void exit(Activity mainAct) {
        super.exit(mainAct);
        mActivityRef = new WeakReference<>(mainAct);
        // 注销sdkEventReceiver事件接收器:
        BBGameSdk.defaultSdk().unregisterSDKEventReceiver(sdkEventReceiver);
        sdkEventReceiver = null;
        mExitListener.onExit(vendor_name);
    }

    @Override
    public void onDestroy(Activity mainAct) {
        super.onDestroy(mainAct);
        mActivityRef = new WeakReference<>(mainAct);
    }

    @Override
    public void jsonCast(String callType, String json, byte[] chunk) {
        switch (callType) {
            case CAST_LUA_INIT_FINISH:
                onLuaInitFinish();
                break;
            case CAST_SHOW_CUSTOMER:
                showCustomer();
                break;
            case CAST_SHOW_USER_CENTER:
                showUserCenter();
                break;
        }
    }

    /**
     * Needs both stored role data and a live activity. If either is missing, it logs an error and
     * returns without opening anything.
     */
    private void showCustomer() {
        if (mRoleData == null) {
            LogUtil.e(tag, "角色信息为空，无法打开客服页面");
            return;
        }

        Activity mainAct = mActivityRef.get();
        if (mainAct == null) {
            LogUtil.e(tag, "activity为空，无法打开客服页面");
            return;
        }

        SDKParams params = new SDKParams();
        params.put("role_id", mRoleData.roleId);// 角色ID
        params.put("role_name", mRoleData.roleName);// 角色名称
        params.put("zone_id", mRoleData.zoneId);// 所在区服id
        params.put("zone_name", mRoleData.zoneName);// 所在区服名称

        try {
            BBGameSdk.defaultSdk().openCustomerService(mainAct, params);
        } catch (ActivityNullPointerException e) {
            e.printStackTrace();
        }
    }

    private void showUserCenter() {
        Activity mainAct = mActivityRef.get();
        if (mainAct == null) {
            LogUtil.e(tag, "activity为空，无法打开用户中心页面");
            return;
        }

        try {
            BBGameSdk.defaultSdk().openAccountCenter(mainAct, null);
        } catch (ActivityNullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Delivers an event to the delegate as a JSON string, or queues it while Lua init is still
     * pending. It is called from the Firebase messaging service as well as from parseExtra.
     */
    public static void onEvent(String type, JSONObject body) {
        if (isLuaInitFinish) {
            mSDKDelegate.onEvent(vendor_name, type, body.toString(), null);
        } else {
            // Lua 未初始化完成前先缓存事件
            Event event = new Event();
            event.type = type;
            event.json = body;
            eventList.add(event);
        }
    }

    private void onLuaInitFinish() {
        // The flag is set before flushing, so any event raised during delivery goes straight to
        // the delegate instead of into the list being iterated.
        isLuaInitFinish = true;
        if (eventList.size() > 0) {
            for (Event e : eventList) {
                mSDKDelegate.onEvent(vendor_name, e.type, e.json.toString(), null);
            }
            eventList.clear();
        }
    }

    /**
     * Wraps a result as {"code": code, "body": body} and returns it to the delegate under the
     * callback ID; callType is not used. For example, a token result becomes
     * {"code":0,"body":{"token":"..."}}.
     */
    private void onAsyncCallback(String callType, int cbId, int code, JSONObject body) {
        try {
            JSONObject json = new JSONObject();
            json.put("code", code);
            json.put("body", body);
            mSDKDelegate.onAsyncCallResult(vendor_name, cbId, json.toString(), null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Failure form of onAsyncCallback: the message goes into body.msg and the error code becomes
     * code, as with the -3 sent by getToken.
     */
    private void onAsyncCallbackFail(String callType, int cbId, int errorCode, String errorMsg) {
        try {
            JSONObject body = new JSONObject();
            body.put("msg", errorMsg);
            onAsyncCallback(callType, cbId, errorCode, body);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Activity context) {
        super.onCreate(context);
        Intent intent = context.getIntent();
        parseExtra(intent);
    }

    /**
     * Collects extras whose keys start with "ejoy:" into ext with the prefix stripped, and logs
     * every extra. If any such key exists, even the bare prefix, it sends two events with the same
     * JSON: NOTIFICATION first, then OPEN. In that JSON, title and content are empty strings. For
     * example, extras {"ejoy:id": "7", "ejoy:": "x"} give ext {"id": "7"} and still count as an
     * ejoy message.
     */
    private void parseExtra(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            Set<String> keys = bundle.keySet();
            if (keys != null) {
                try {
                    boolean hasEjoyMessage = false;
                    String title = "";
                    String content = "";

                    JSONObject extra = new JSONObject();
                    for (String key : keys) {
                        if (key.startsWith(EJOY_PREFIX)) {
                            hasEjoyMessage = true;
                            String realKey = key.substring(EJOY_PREFIX.length());
                            if (!TextUtils.isEmpty(realKey)) {
                                extra.put(realKey, bundle.getString(key));
                            }
                        }

                        Log.i(tag, "key: " + key + " ,value: " + bundle.get(key));
                    }

                    if (hasEjoyMessage) {
                        JSONObject json = new JSONObject();
                        json.put("title", title);
                        json.put("content", content);
                        json.put("ext", extra);

                        onEvent(EVT_ON_SERVER_NOTIFICATION, json);
                        onEvent(EVT_ON_SERVER_NOTIFICATION_OPEN, json);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Reads the current Firebase token synchronously. A null or empty token is answered with code
     * -3 and msg "token is not generated"; otherwise the answer is code 0 with body.token. A
     * JSONException sends no callback.
     */
    private void getToken(String callType, int cbID, String json, byte[] chunk) {
        String token = FirebaseInstanceId.getInstance().getToken();
        LogUtil.i("Firebase token: " + token);
        if (TextUtils.isEmpty(token)) {
            onAsyncCallbackFail(callType, cbID, -3, "token is not generated");
        } else {
            try {
                JSONObject body = new JSONObject();
                body.put("token", token);
                onAsyncCallback(callType, cbID, 0, body);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses {"topic": ...} from json and asks Firebase to subscribe. Code 0 is sent as soon as
     * the request is made, without waiting for Firebase to complete it. Bad JSON or a missing
     * topic sends no callback.
     */
    private void subscribeTopic(String callType, int cbID, String json, byte[] chunk) {
        try {
            JSONObject reqJson = new JSONObject(json);
            String topic = reqJson.getString("topic");
            FirebaseMessaging.getInstance().subscribeToTopic(topic);

            onAsyncCallback(callType, cbID, 0, new JSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as subscribeTopic, but it calls unsubscribeFromTopic.
     */
    private void unsubscribeTopic(String callType, int cbID, String json, byte[] chunk) {
        try {
            JSONObject reqJson = new JSONObject(json);
            String topic = reqJson.getString("topic");
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);

            onAsyncCallback(callType, cbID, 0, new JSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static final String ASYNC_GET_TOKEN = "ASYNC_GET_TOKEN";
    private static final String ASYNC_SUBSCRIBE_TOPIC = "ASYNC_SUBSCRIBE_TOPIC";
    private static final String ASYNC_UNSUBSCRIBE_TOPIC = "ASYNC_UNSUBSCRIBE_TOPIC";

    @Override
    public void jsonAsyncCall(String callType, int cbID, String json, byte[] chunk) {
        super.jsonAsyncCall(callType, cbID, json, chunk);
        switch (callType) {
            case ASYNC_GET_TOKEN:
                getToken(callType, cbID, json, chunk);
                break;
            case ASYNC_SUBSCRIBE_TOPIC:
                subscribeTopic(callType, cbID, json, chunk);
                break;
            case ASYNC_UNSUBSCRIBE_TOPIC:
                unsubscribeTopic(callType, cbID, json, chunk);
                break;
        }
    }

    /**
     * A queued onEvent call. The JSON is kept as an object and serialized only when the queue is
     * flushed.
     */
    private static class Event {
        String type;
        JSONObject json;
    }

    /**
     * Type values passed to setPlayerInfo; only ENTERGAME and EXITGAME change its behavior.
     */
    private static class PlayInfoType {
        public static final String CREATEROLE = "createRole";
        public static final String ENTERGAME = "enterGame";
        public static final String EXITGAME = "exitGame";
        public static final String UPDATES = "updates";
    }
}
