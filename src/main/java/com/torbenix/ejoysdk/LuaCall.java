/*
 * Routes string-typed requests from the Lua layer to native handlers in three modes. async_call
 * runs the handler on the UI thread and gives it a callback id. sync_call runs it on the calling
 * thread and returns a JSON string. invoke returns nothing, running keystore, logging and settings
 * types on the calling thread and every other type on the UI thread. Each entry first parses the
 * json argument and stops, with a log line, if it is not a JSON object. UNISDK types strip channel
 * and type from the parameters and hand the rest to SDKProxy or EjoySDK, while results go back
 * through EjoySDK.onLuaCallback.
 */
package com.torbenix.ejoysdk;

import android.util.Log;

import com.torbenix.ejoysdk.grant.GrantDelegate;
import com.torbenix.ejoysdk.utils.EjoyUtils;
import com.torbenix.ejoysdk.utils.LogUtil;
import com.torbenix.unisdk.SDKProxy;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LuaCall {

    // 处理完成后回调到 lua 层处理
    public static void async_call(final String call_type, final int cbid, final String json, final byte[] chunk) {
        final JSONObject params;
        // Parsing happens on the caller's thread before anything is posted, so malformed json is
        // only logged and cbid is never answered.
        try {
            params = new JSONObject(json);
        } catch (JSONException e) {
            Log.d("ejoysdk", "async call json error " + json);
            return;
        }
        // The runnable captures params and chunk by reference, so the chunk array is read later on
        // the UI thread, not at the time of the call.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                switch (call_type) {
                    case "HTTP_GET":
                        EjoyHttp.get(cbid, params, chunk);
                        break;
                    case "HTTP_POST":
                        EjoyHttp.post(cbid, params, chunk);
                        break;
                    case "HTTP_ADD_CERT":
                        EjoyHttp.addCert(cbid, params, chunk);
                        break;
                    case "CHECK_PERMISSION":
                        GrantDelegate.checkPermission(cbid, params);
                        break;
                    case "TIMER_ONCE":
                    	EjoyTimer.once(cbid,params,chunk);
                    	break;
                   	case "MODAL_OPEN":
                   		EjoyModal.open(cbid,params,chunk);
                   		break;
                    case "MEDIA_START_RECORD":
                           // Each media case logs the raw json, using its call type as the log
                           // tag, before dispatching.
                           Log.d("MEDIA_START_RECORD", json);
                            // Only recording start and stop receive the SDK context; playback and
                            // delete do not.
                            EJoyMedia.startRecord(EjoySDK.getInstance().getCtx(),cbid, params, chunk);
					     break;
					case "MEDIA_STOP_RECORD":
                            Log.d("MEDIA_STOP_RECORD", json);
                            EJoyMedia.stopRecord(EjoySDK.getInstance().getCtx(),cbid, params, chunk);
					    break;
					case "MEDIA_START_PLAY":
                            Log.d("MEDIA_START_PLAY", json);
							EJoyMedia.startPlay(cbid, params, chunk);
					    break;

					case "MEDIA_STOP_PLAY":
                            Log.d("MEDIA_STOP_PLAY", json);
							EJoyMedia.stopPlay(cbid, params, chunk);
					    break;

					case "MEDIA_DELETE":
                            Log.d("MEDIA_DELETE", json);
							EJoyMedia.delete(cbid, params, chunk);
					    break;

					case "UNISDK_ASYNC_CALL":
                            Log.d("UNISDK_ASYNC_CALL", json);
							// Keeps the same cbid; unisdkAsyncCall reshapes params before
							// forwarding it.
							unisdkAsyncCall(cbid, params, chunk);
					    break;

                    // An unknown type is only logged, so cbid is left unanswered.
                    default:
                        Log.d("ejoysdk", "async call type " + call_type + "not found");
                        break;
                }
            }
        };
        // runOnUiThread runs the task at once when already on the UI thread and otherwise queues
        // it.
        EjoySDK.getInstance().getCtx().runOnUiThread(runnable);
    }

    /**
     * Runs the handler on the calling thread and returns its JSONObject via toString. A null
     * return means malformed json, an unknown call_type, or a handler that returned null, and the
     * caller cannot tell these apart.
     */
    public static String sync_call(final String call_type, final String json, final byte[] chunk) {
        JSONObject params;
        try {
            params = new JSONObject(json);
        } catch (JSONException e) {
            Log.d("ejoysdk", "sync call json error " + json);
            return null;
        }

        JSONObject ret = null;
        switch (call_type) {
            // Several SYSINFO handlers ignore params and chunk, but the json must still parse as
            // an object or the call returns null before reaching them.
            case "SYSINFO_BATTERY":
                ret = EjoySysinfo.getBattery();
                break;
            case "SYSINFO_OPENGL":
                ret = EjoySysinfo.getOpenGLInfo(params, chunk);
                break;
            case "SYSINFO_APP_NAME":
                    ret = EjoySysinfo.getAppName();
                break;
            case "SYSINFO_APP_VERSION_CODE":
                    ret = EjoySysinfo.getAppVersionCode();
                break;
            case "SYSINFO_APP_VERSION_NAME":
                    ret = EjoySysinfo.getAppVersionName();
                break;
            case "SYSINFO_OS_VERSION":
                    ret = EjoySysinfo.getOSVersion();
                break;
            case "SYSINFO_MODEL":
                    ret = EjoySysinfo.getModel();
                break;
            case "SYSINFO_BRAND":
                    ret = EjoySysinfo.getBrand();
                break;
            case "SYSINFO_PACKAGE_NAME":
                    ret = EjoySysinfo.getPackageName();
                break;

            case "SYSINFO_SCREEN":
                ret = EjoySysinfo.getScreen(params, chunk);
                break;
            case "SYSINFO_NETWORK_TYPE":
                ret = EjoySysinfo.getNetworkType();
                break;
            case "SYSINFO_MEMORY":
                ret = EjoySysinfo.getMemory(EjoySDK.getInstance().getCtx());
                break;
            case "SYSINFO_IDFA":
                ret = EjoySysinfo.idfa(params, chunk);
                break;
            case "SYSINFO_DEVICE_ID":
                ret = EjoySysinfo.deviceId();
                break;
            case "WEBVIEW_IS_OPENED":
                ret = EjoyWebView.isOpened(params, chunk);
                break;
            case "KEYSTORE_GET":
                ret = EjoyUtils.getKey(params, chunk);
                break;
            case "MEDIA_RECORD_DIR":
                Log.d("MEDIA_RECORD_DIR", json);
                 ret = EJoyMedia.get_record_dir();
			    break;
            case "UNISDK_GET_ABILITY":
                ret = unisdkAbility(params, chunk);
                break;
            case "UNISDK_SYNC_CALL":
                Log.d("UNISDK_SYNC_CALL", json);
                ret = unisdkSyncCall(params, chunk);
                break;
            // These two handlers yield bare values, so toResultJson wraps each one as {"value":
            // ...}.
            case "GET_GOOGLE_ADVERTISING_ID":
                ret = toResultJson(EjoySysinfo.getGoogleAdvertisingId());
                break;
			case "GET_UTDID":
				ret = toResultJson(EjoySysinfo.getUtdid());
				break;
            // An unknown type leaves ret null, which becomes a null return below.
            default:
                Log.d("ejoysdk", "sync call type " + call_type + "not found");
                break;
        }

        if (ret == null) {
            return null;
        }
        return ret.toString();
    }

    // 不需要回调
    public static void invoke(final String call_type, final String json, final byte[] chunk) {
        final JSONObject params;
        try {
            params = new JSONObject(json);
        } catch (JSONException e) {
            Log.d("ejoysdk", "invoke json error " + json);
            return;
        }

        // Only these six types run on the calling thread. Any other type, including an unknown
        // one, goes to uiInvoke and is handled there, or logged as not found, on the UI thread.
        switch (call_type) {
            case "OPEN_LOG":
                LogUtil.openLog(params);
                break;
            case "KEYSTORE_SET":
                EjoyUtils.setKey(params, chunk);
                break;
            case "KEYSTORE_CLEAR":
                EjoyUtils.clearData(params, chunk);
                break;
            case "KEYSTORE_DELETE":
                EjoyUtils.deleteKey(params, chunk);
                break;
            case "GOTO_APPLICATION_SETTINGS":
                EjoyPermissionHelper.gotoAppSettings(EjoySDK.getInstance().getCtx());
                break;
            case "LOG_PARAMS":
                LogUtil.i("[ejoysdk lua] log params: " + params.toString());
                break;
            default:
                uiInvoke(call_type,params,chunk);
                break;
        }
    }

    /**
     * Receives params already parsed by invoke, so parse errors never reach here, and posts the
     * work to the UI thread as async_call does.
     */
    private static void uiInvoke(final String call_type, final JSONObject params, final byte[] chunk) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                switch (call_type) {
                    case "TOAST_OPEN":
                        EjoyToast.open(params, chunk);
                        break;
                    case "WEBVIEW_OPEN":
                        EjoyWebView.open(params, chunk);
                        break;
                    case "WEBVIEW_CLOSE":
                        EjoyWebView.close(params, chunk);
                        break;
                    case "SYSINFO_OPEN_URL":
                        EjoySysinfo.openUrl(params, chunk);
                        break;
                    // The UNISDK handlers below catch JSONException, so a request missing channel
                    // or another required key does nothing beyond printing a stack trace at most.
                    case "UNISDK_INIT":
                        unisdkInit(params, chunk);
                        break;
                    case "UNISDK_LOGIN":
                        unisdkLogin(params, chunk);
                        break;
                    case "UNISDK_LOGOUT":
                        unisdkLogout(params, chunk);
                        break;
                    case "UNISDK_PAY":
                        unisdkPay(params, chunk);
                        break;
                    case "UNISDK_SET_PLAYER_INFO":
                        unisdkSetPlayerInfo(params, chunk);
                        break;
                    case "UNISDK_CAST":
                        unisdkCast(params, chunk);
						break;
					case "UNISDK_EXIT":
						unisdkExit(params, chunk);
                        break;
                    default:
                        Log.d("ejoysdk", "invoke type " + call_type + "not found");
                        break;
                }
            }
        };
        EjoySDK.getInstance().getCtx().runOnUiThread(runnable);
    }

    /**
     * Returns whatever EjoySDK.pollAction yields. This class never calls Lua itself and only
     * pushes results into EjoySDK through onLuaCallback.
     */
    public static EjoySDK.LuaCallbackAction tick() {
        return EjoySDK.getInstance().pollAction();
    }

    /**
     * The three senders differ only in their event tag, and jobj must be non-null because it is
     * serialised with toString here.
     */
    public static void onAsyncCallResponse(int cbid, JSONObject jobj, byte[] chunk) {
        EjoySDK.getInstance().onLuaCallback("ASYNC_CALL", cbid, jobj.toString(), chunk);
    }

    public static void sendWebViewEvent(int cbid, JSONObject jobj, byte[] chunk) {
        EjoySDK.getInstance().onLuaCallback("WEBVIEW_EVENT", cbid, jobj.toString(), chunk);
    }

    public static void sendGooglePlayBillingEvent(int cbid, JSONObject jobj, byte[] chunk) {
        EjoySDK.getInstance().onLuaCallback("GPB_EVENT", cbid, jobj.toString(), chunk);
    }

    // --------------- unisdk 相关接口 ------------------------
    // --------------------------------------------------------

    private static void unisdkInit(JSONObject params, byte[] chunk) {
        // params and chunk are ignored, so initialisation takes no arguments from Lua.
        EjoySDK.getInstance().initUnisdk();
    }

    private static void unisdkLogin(JSONObject params, byte[] chunk) {
        try {
            // getString and getJSONObject throw when a key is missing or has the wrong type, so
            // login is skipped entirely in that case.
            String chn = params.getString("channel");
            JSONObject args = params.getJSONObject("params");
            EjoySDK.getInstance().login(chn, args);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void unisdkLogout(JSONObject params, byte[] chunk) {
        try {
            String chn = params.getString("channel");
            EjoySDK.getInstance().logout(chn);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void unisdkPay(JSONObject params, byte[] chunk) {
        try {
            String chn = params.getString("channel");
            // All three keys are read before pay is called, so a request missing orderId or params
            // never reaches it.
            String orderId = params.getString("orderId");
            JSONObject args = params.getJSONObject("params");
            EjoySDK.getInstance().pay(chn, orderId, args);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Always returns an object. When the ability has no SDKs the "sdks" array is empty, as it is
     * for an ability name that is not an SDKAbility constant.
     */
    private static JSONObject unisdkAbility(JSONObject params, byte[] chunk) {
        JSONObject ret = new JSONObject();
        try {
            // A missing ability key throws JSONException, which leaves ret as an empty object with
            // no sdks key, unlike the unknown-name case.
            String ability_name = params.getString("ability");
            // valueOf is case-sensitive and throws IllegalArgumentException for any name that is
            // not a constant.
            SDKProxy.SDKAbility ability = SDKProxy.SDKAbility.valueOf(ability_name);
            ArrayList<String> sdks = SDKProxy.getInstance().getSDKByAbility(ability);
            JSONArray sdklist = new JSONArray();
            // A null list from the proxy counts as no SDKs. For example, the list ["a","b"] yields
            // {"sdks":["a","b"]}.
            if (sdks != null) {
                for (String chn: sdks) {
                    sdklist.put(chn);
                }
            }
            ret.put("sdks", sdklist);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            ret = new JSONObject(Collections.singletonMap("sdks", new JSONArray()));
        }
        return ret;
    }

    private static void unisdkAsyncCall(final int cbId, final JSONObject params, final byte[] chunk) {
        try {
            final String channel = params.getString("channel");
            final String callType = params.getString("type");
			// Removing the routing keys changes the params object that async_call captured, so the
			// proxy sees only the payload: {"channel":"c","type":"t","n":1} is forwarded as
			// {"n":1}.
			params.remove("channel");
			params.remove("type");
            SDKProxy.getInstance().jsonAsyncCall(channel, callType, cbId, params.toString(), chunk);
        } catch (JSONException e) {
            // A missing channel or type drops the request silently, and cbId receives no response.
            return;
        }
    }

    private static JSONObject unisdkSyncCall(JSONObject params, byte[] chunk) {
        try {
            final String channel = params.getString("channel");
            final String callType = params.getString("type");
			params.remove("channel");
			params.remove("type");
            // The proxy replies with a JSON string. A null reply, or text that is not a JSON
            // object, makes this method return null.
            final String ret = SDKProxy.getInstance().jsonSyncCall(channel, callType, params.toString(), chunk);
            if (ret != null) {
                return new JSONObject(ret);
            }
        } catch (JSONException e) {
            return null;
        }
        return null;
    }
    
	private static void unisdkSetPlayerInfo(final JSONObject params, final byte[] chunk) {
        try {
            final String channel = params.getString("channel");
            // Here type is passed as its own argument and the player info comes from the nested
            // params object, so nothing is removed from params.
            final String type = params.getString("type");
            final JSONObject playerInfo = params.getJSONObject("params");
            EjoySDK.getInstance().setPlayerInfo(channel, type, playerInfo);
        } catch (JSONException e) {
        }
	}

    private static void unisdkCast(JSONObject params, byte[] chunk) {
        try {
            final String channel = params.getString("channel");
            final String callType = params.getString("type");
			// Reshapes params the same way as unisdkAsyncCall but has no callback id, so there is
			// no reply, and failures are dropped without a trace.
			params.remove("channel");
			params.remove("type");
            SDKProxy.getInstance().jsonCast(channel, callType, params.toString(), chunk);
        } catch (JSONException e) {
        }
	}

	private static void unisdkExit(JSONObject params, byte[] chunk) {
		try {
			final String channel = params.getString("channel");
			// Only channel is read, and any other keys are ignored.
			EjoySDK.getInstance().exit(channel);
		} catch (JSONException e) {
		}
	}

	/**
	 * Wraps a bare value, so "abc" gives {"value":"abc"}. A null data removes the key and gives
	 * {}, and a value that JSONObject rejects is caught, which also leaves {}.
	 */
	private static JSONObject toResultJson(Object data) {
		JSONObject resJson = new JSONObject();
		try {
			resJson.put("value", data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resJson;
	}
}
