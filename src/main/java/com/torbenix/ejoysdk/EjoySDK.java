/*
 * Connects Android activity lifecycle calls and the channel SDK proxy to a native Lua state. Auth,
 * pay, exit, init and delegate callbacks each wrap their result in JSON and pass it to
 * onLuaCallback with a type string and an event code. If no Lua state has been stored yet, the
 * callback is held in actionQueue until tick replays it. Call getInstance first, then init to
 * supply the activity that most methods use, then luaInit so that doString and direct dispatch
 * have a state to target.
 */
package com.torbenix.ejoysdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.torbenix.ejoysdk.grant.GrantDelegate;
import com.torbenix.ejoysdk.utils.LogUtil;
import com.torbenix.unisdk.AuthListener;
import com.torbenix.unisdk.ExitListener;
import com.torbenix.unisdk.PayListener;
import com.torbenix.unisdk.SDKDelegate;
import com.torbenix.unisdk.SDKProxy;
import com.torbenix.unisdk.UserInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class EjoySDK {
    private static final String TAG = "EjoySDK";
    private static final String CHANNEL_ALL = "ALL";
    private static final String APP_EVENT = "APP_EVENT";

    private Activity mActivity = null;
    private LuaCallbackHandler mLuaCallbackHandler;
    /**
     * Zero means no Lua state is stored yet; while it stays zero, callbacks are queued and
     * doString only logs.
     */
    private long luaState = 0;

    private static EjoySDK _gSDK;

    /**
     * Codes sent as the callback id under the APP_EVENT type.
     */
    private static final int APP_ON_URL = 0;
    private static final int APP_ON_STOP = 1;
    private static final int APP_ON_BACK_PRESS = 2;

    private static final String UNISDK_EVENT = "UNISDK_EVENT";
    /**
     * Codes sent as the callback id under the UNISDK_EVENT type.
     */
    private static final int UNISDK_EVENT_LOGIN = 1;
    private static final int UNISDK_EVENT_LOGOUT = 2;
    private static final int UNISDK_EVENT_PAY = 3;
    private static final int UNISDK_EVENT_EVENT = 4;
    private static final int UNISDK_EVENT_INIT = 5;
    private static final int UNISDK_EVENT_EXIT = 6;
    private static final int UNISDK_EVENT_SWITCH = 7;

    /**
     * One deferred Lua callback, with the same four values the native luaCallback takes; it is an
     * inner class, so it is created through an EjoySDK instance.
     */
    public class LuaCallbackAction {
        public String cb_type;
        public int cbid;
        public String msg;
        public byte[] chunk;

        public LuaCallbackAction(String cb_type, int cbid, String msg, byte[] chunk) {
            this.cb_type = cb_type;
            this.cbid = cbid;
            this.msg = msg;
            this.chunk = chunk;
        }
    }

    private EjoySDK() { }

    /**
     * The concurrent queue lets callbacks be added and tick poll without a lock.
     */
    private Queue<LuaCallbackAction> actionQueue = new ConcurrentLinkedQueue<LuaCallbackAction>();
    /**
     * Result of the most recent nativeDoString; empty before any run, and unchanged when doString
     * is skipped because luaState is zero.
     */
    private String lastRet = "";

    private void runOnUiThread(Runnable runnable) {
        mActivity.runOnUiThread(runnable);
    }

    private SDKDelegate mDelegateImpl = new SDKDelegate() {
        @Override
        public void onAsyncCallResult(String functionName, int cbID, String msg, byte[] chunk) {
            // Async call results keep the caller's cbID as the callback id, so Lua can match each
            // reply to its request.
            onLuaCallback("ASYNC_CALL", cbID, msg, chunk);
        }
        @Override
        public void onEvent(String channelName, String eventName, String params, byte[] chunk) {
            try {
                // If params is not JSON object text, the JSONException is caught and the event is
                // dropped with only a stack trace.
                JSONObject param = new JSONObject(params);
                JSONObject ret = new JSONObject();
                ret.put("channel", channelName);
                ret.put("type", eventName);
                ret.put("body", param);
                // Lua receives, for example, {"channel":"c","type":"e","body":{...}} with event
                // code 4.
                onLuaCallback(UNISDK_EVENT, UNISDK_EVENT_EVENT, ret.toString(), chunk);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    private AuthListener mAuthListener = new AuthListener() {
        @Override
        public void onLoginSuccess(UserInfo userInfo, JSONObject extParams) {
            Log.d(TAG, "unisdk login success");
            JSONObject ret = new JSONObject();
            try {
                ret.put("succ", true);
                ret.put("channel", userInfo.channel);
                ret.put("channel_product_code", userInfo.channelProductCode);
                ret.put("user_id", userInfo.userId);
                ret.put("token", userInfo.token);
                // A missing extParams becomes an empty object, so Lua always finds an object under
                // this key.
                ret.put("ext_params", (extParams != null) ? extParams : new JSONObject());

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A failed put is only printed, and the callback is still sent with whatever fields
            // were set before it.
            onLuaCallback(UNISDK_EVENT, UNISDK_EVENT_LOGIN, ret, null);
        }

        @Override
        public void onLoginFailure(String channel, AUTH_ERROR error, String msg, JSONObject extParams) {
            Log.d(TAG, "unisdk login failure");
            JSONObject ret = new JSONObject();
            try {
                ret.put("succ", false);
                ret.put("channel", channel);
                // The error becomes zero or a negative number from its enum position: the first
                // constant gives 0 and the third gives -2.
                ret.put("code", -error.ordinal());
                ret.put("msg", msg);
                ret.put("ext_params", (extParams != null) ? extParams : new JSONObject());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            onLuaCallback(UNISDK_EVENT, UNISDK_EVENT_LOGIN, ret, null);
        }

        @Override
        public void onLogout(String channel, JSONObject extParams) {
            JSONObject ret = new JSONObject();
            try {
                ret.put("channel", channel);
                // extParams is stored as given, so a null leaves the key out of the payload,
                // unlike the other handlers, which default to an empty object.
                ret.put("ext_params", extParams);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            onLuaCallback(UNISDK_EVENT, UNISDK_EVENT_LOGOUT, ret, null);
        }

        @Override
        public void onSwitch(UserInfo userInfo, JSONObject extParams) {
            Log.d(TAG,"unisdk switch success");
            JSONObject ret = new JSONObject();
            try {
                ret.put("succ", true);
                ret.put("channel", userInfo.channel);
                ret.put("channel_product_code", userInfo.channelProductCode);
                ret.put("user_id", userInfo.userId);
                ret.put("token", userInfo.token);
                ret.put("ext_params", (extParams != null) ? extParams : new JSONObject());

            } catch (JSONException e) {
                e.printStackTrace();
            }
            onLuaCallback(UNISDK_EVENT, UNISDK_EVENT_SWITCH, ret, null);
        }
    };

    private PayListener mPayListener = new PayListener() {
        @Override
        public void onSuccess(String channel, String orderId, JSONObject ext) {
            JSONObject ret = new JSONObject();
            try {
                ret.put("succ", true);
                ret.put("channel", channel);
                ret.put("order_id", orderId);
                ret.put("ext", (ext != null) ? ext : new JSONObject());

            } catch (JSONException e) {
                e.printStackTrace();
            }
            onLuaCallback(UNISDK_EVENT, UNISDK_EVENT_PAY, ret, null);
        }

        @Override
        public void onFailure(String channel, String orderId, PAY_ERROR error, String message, JSONObject ext) {
            JSONObject ret = new JSONObject();
            try {
                ret.put("succ", false);
                ret.put("channel", channel);
                ret.put("order_id", orderId);
                // The pay error is sent by its enum name as a string, not as a number as in login
                // failure.
                ret.put("error_code", error.name());
                ret.put("error_message", message);
                ret.put("ext", (ext != null) ? ext : new JSONObject());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            onLuaCallback(UNISDK_EVENT, UNISDK_EVENT_PAY, ret, null);
        }
    };

    private ExitListener mExitListener = new ExitListener() {
        @Override
        public void onExit(String channel) {
            try {
                JSONObject ret = new JSONObject();
                ret.put("channel", channel);
                ret.put("succ", true);
                // The callback is inside the try block, so it is sent only if both puts succeed.
                onLuaCallback(UNISDK_EVENT, UNISDK_EVENT_EXIT, ret, null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onCancel(String channel) {
            try {
                JSONObject ret = new JSONObject();
                ret.put("channel", channel);
                ret.put("succ", false);
                onLuaCallback(UNISDK_EVENT, UNISDK_EVENT_EXIT, ret, null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Must run before lifecycle forwarding, luaInit or SDK calls, because they all use mActivity;
     * it also registers the auth, pay and exit listeners with the proxy.
     */
    public void init(Activity ctx, LuaCallbackHandler handler) {
        this.mActivity = ctx;
        this.mLuaCallbackHandler = handler;
        EjoysdkInit.init(mActivity, mDelegateImpl);

        // setup default listeners
        SDKProxy.getInstance().setAuthListener(mActivity, mAuthListener);
        SDKProxy.getInstance().setPayListener(mActivity, mPayListener);
        SDKProxy.getInstance().setExitListener(mActivity, mExitListener);
    }

    /**
     * Runs EjoysdkInit.init, then registers a listener that reports success or failure as one INIT
     * event for the "ALL" channel.
     */
    void initUnisdk() {
        EjoysdkInit.init(mActivity, mDelegateImpl);
        EjoysdkInit.setInitListener(new EjoysdkInit.InitListener() {
            @Override
            public void onSuccess() {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("succ", true);
                    ret.put("channel", CHANNEL_ALL);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                onLuaCallback(UNISDK_EVENT, UNISDK_EVENT_INIT, ret, null);
            }
            @Override
            public void onFailure(int code, String message) {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("succ", false);
                    ret.put("channel", CHANNEL_ALL);
                    // The failure code is not forwarded; only the message is.
                    ret.put("msg", message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                onLuaCallback(UNISDK_EVENT, UNISDK_EVENT_INIT, ret, null);
            }
        });
    }

    // native methods
    private static native long ejoySDKinit(long L, AssetManager mgr);
    private static native long luaNewState();
    private static native String nativeDoString(long L, String str);
    private static native void luaClose(long L);
    private static native void luaCallback(long L, String cb_type, int cb_id, String msg, byte[] chunk);

    // lua state setup
    public void luaInit(long L, boolean bSilent) {
        if (L == 0) {
            L = luaNewState();
        }
        AssetManager mgr = mActivity.getAssets();

        long new_state = ejoySDKinit(L, mgr);

        if (!bSilent) {
            assert mLuaCallbackHandler != null;
            this.luaState = new_state;
            Log.d(TAG,"setup luaState: " + luaState + "/" + L);
        }
    }

    public long getLuaState() {
        return luaState;
    }

    /**
     * Creates the single instance lazily, and the class lock stops two threads from both
     * constructing it.
     */
    public static EjoySDK getInstance() {
        if (_gSDK == null) {
            synchronized (EjoySDK.class) {
                if (_gSDK == null) {
                    _gSDK = new EjoySDK();
                }
            }
        }
        return _gSDK;
    }

    public void onCreate(Activity act) {
        SDKProxy.getInstance().onCreate(act);
        // A launch intent carrying a data URI is sent to Lua as an APP_ON_URL event with the full
        // URI string.
        Uri uri = act.getIntent().getData();
        if (uri != null) {
            String scheme = uri.toString();
            Log.d(TAG,scheme);
            handleOpenUrl(scheme);
        }
    }

    public void onStop(Activity act) {
        SDKProxy.getInstance().onStop(act);
        // "{}" is an empty JSON body; the event code alone tells Lua the activity stopped.
        onLuaCallback(APP_EVENT, APP_ON_STOP, "{}", null);
    }

    public void onDestroy(Activity act) {
        SDKProxy.getInstance().onDestroy(act);
    }

    public void onResume(Activity act) {
        SDKProxy.getInstance().onResume(act);
        GrantDelegate.onResume();
    }

    public void onPause(Activity act) {
        SDKProxy.getInstance().onPause(act);
    }

    public void onStart(Activity act) {
        SDKProxy.getInstance().onStart(act);
    }

    public void onRestart(Activity act) {
        SDKProxy.getInstance().onRestart(act);
    }

    public void onNewIntent(Activity act, Intent intent) {
        SDKProxy.getInstance().onNewIntent(act, intent);
    }

    public void onConfigurationChanged(Activity act, Configuration conf) {
        SDKProxy.getInstance().onConfigurationChanged(act, conf);
    }

    public void onSaveInstanceState(Activity act, Bundle outState) {
        SDKProxy.getInstance().onSaveInstanceState(act, outState);
    }

    public void onBackPress(Intent intent) {
        // The intent argument is not used; Lua only gets the back-press code.
        onLuaCallback(APP_EVENT, APP_ON_BACK_PRESS, "{}", null);
    }

    public void onActivityResult(Activity act, int requestCode, int responseCode, Intent data) {
        // Results of requests made with the permission helper's code are held back from the SDK
        // proxy.
        if (requestCode != EjoyPermissionHelper.REQUEST_PERMISSION_CODE) {
            SDKProxy.getInstance().onActivityResult(act, requestCode, responseCode, data);
        }
    }

    public String getLastResult() {
        return lastRet;
    }

    /**
     * Runs on the calling thread and blocks until the native call returns its result.
     */
    public void doString(String scriptCode) {
        if (luaState != 0) {
            lastRet = nativeDoString(luaState, scriptCode);
        } else {
            Log.e(TAG, "luaState == 0, luaCode=" + scriptCode);
        }
    }

    public static void output(String outString) {
        LogUtil.i(TAG, outString);
    }

    public void initLuaLoader() {
        try {
            InputStream is = null;
            is = mActivity.getAssets().open("ejoysdk_lua/ejoysdk_loader.lua");
            int length = is.available();
            byte[] text = new byte[length];
            is.read(text);
            is.close();
            doString(new String(text));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public Activity getCtx() {
        return mActivity;
    }
    public void onLuaCallback(String cb_type, int cbid, JSONObject jobj, byte[] chunk) {
        // The JSON object is serialized to text so that both overloads share one path.
        onLuaCallback(cb_type, cbid, jobj.toString(), chunk);
    }
    public void onLuaCallback(String cb_type, int cbid, String msg, byte[] chunk) {
        // Before a state is stored, the action is queued; later ones go straight to dispatch with
        // the stored state.
        if (luaState == 0) {
            actionQueue.add(new LuaCallbackAction(cb_type, cbid, msg, chunk));
        } else {
            onLuaCallback(luaState, cb_type, cbid, msg, chunk);
        }
    }

    /**
     * The state is passed in explicitly so that tick can replay into a state given by its caller.
     * With a handler set, the native call runs later on the handler's thread; without one, it runs
     * at once on the current thread.
     */
    private void onLuaCallback(final long luaState, final String cb_type, final int cbid, final String msg, final byte[] chunk) {
        if (mLuaCallbackHandler != null) {
            mLuaCallbackHandler.post(new Runnable() {
                public void run() {
                    luaCallback(luaState, cb_type, cbid, msg, chunk);
                }
            });
        } else {
            luaCallback(luaState, cb_type, cbid, msg, chunk);
        }
    }

    public LuaCallbackAction pollAction(){
        // Returns null when the queue is empty.
        return actionQueue.poll();
    }

    // dispatches queued actions; with once set, stops after the first one
    public boolean tick(long luaState, boolean once) {
        LuaCallbackAction action;
        // With once false the loop drains the queue and always ends by returning false; with once
        // true it returns true after one dispatch. For example, three queued actions with once
        // false are all sent and give false; with once true only the first is sent and it gives
        // true. An empty queue gives false either way.
        do {
            action = pollAction();
            if (action == null) {
                return false;
            } else {
                onLuaCallback(luaState, action.cb_type, action.cbid, action.msg, action.chunk);
            }
        } while (!once);
        return true;
    }

    private void handleOpenUrl(String url) {
        // Lua receives {"type":"handleOpenUrl","url":...} with code APP_ON_URL.
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("type", "handleOpenUrl");
            jobj.put("url", url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        onLuaCallback(APP_EVENT, APP_ON_URL, jobj, null);
    }

    /**
     * Login, logout, pay, exit and player-info calls pass the stored activity to the proxy; their
     * results arrive through the listeners registered in init.
     */
    public void login(String channel, JSONObject ext) {
        SDKProxy.getInstance().login(channel, mActivity, ext);
    }

    public void logout(String channel) {
        // Logout sends no extra parameters.
        SDKProxy.getInstance().logout(channel, mActivity, null);
    }

    public void pay(String channel, String orderId, JSONObject payParams) {
        SDKProxy.getInstance().pay(channel, mActivity, orderId, payParams);
    }

    public void exit(String channel) {
        SDKProxy.getInstance().exit(channel, mActivity);
    }

    public void setPlayerInfo(String channel, String infoType, JSONObject playerInfo) {
        SDKProxy.getInstance().setPlayerInfo(channel, mActivity, infoType, playerInfo);
    }
}
