package cn.melbenex.sdk.event;

import android.text.TextUtils;

import cn.melbenex.library.log.NGLog;
import cn.melbenex.sdk.core.SdkComponents;
import cn.melbenex.sdk.d.stats.EnvironmentInfo;
import cn.melbenex.sdk.d.stats.GameInfo;
import cn.melbenex.sdk.utils.GsonProvider;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 事件上报结构，以json形式上报，格式如下
 * <pre>
 * {
 *     "ts": $reportTime,
 *     "appId": $appId,
 *     "event": $eventName,
 *     "params": $eventParams,
 *     "envInfo":{
 *         "runId": $runId,
 *         "devInfo": <DeviceTag json>,
 *         "accInfo": <AccountTag json>,
 *         "gmInfo": <GameTag json>,
 *         "chInfo": <ChannelTag json>
 *     }
 * }
 * </pre>
 *
 */
public class EventReport {

    private static NGLog LOG = NGLog.createNGLog(EventReport.class.getName());

    /**
     * Every envInfo field is filled by create, so the serialized block always carries all five
     * keys, even when a tag converts to an empty or null object.
     */
    private static class EnvInfo {
        @SerializedName("devInfo") @Expose private JsonObject devInfo;
        @SerializedName("gmInfo") @Expose private JsonObject gmInfo;
        @SerializedName("chInfo") @Expose private JsonObject chInfo;
        @SerializedName("accInfo") @Expose private JsonObject accInfo;
        @SerializedName("runId") @Expose private String runId;
    }

    @SerializedName("ts") @Expose private long timestamp;
    @SerializedName("appId") @Expose private String appId;
    @SerializedName("event") @Expose private String eventName;
    @SerializedName("envInfo") @Expose private EnvInfo envInfo;
    @SerializedName("params") @Expose private JsonObject params;

    /**
     * Builds one report from an event name and its string parameters. The caller's map is changed:
     * reserved keys such as time, runid, account fields, net, ip, latitude, longitude and uuid are
     * removed from it, and whatever is left becomes "params".
     */
    public static EventReport create(String event, Map<String, String> parameter) {

        assert event != null;
        assert parameter != null;

        EventReport body = new EventReport();
        body.timestamp = System.currentTimeMillis();
        body.appId = GameInfo.getAppId();
        body.eventName = event;
        body.envInfo = new EnvInfo();
        body.envInfo.runId = EnvironmentInfo.getUuid();

        // 保留参数从事件参数中移除，填入对应的上报字段
        String time = parameter.remove("time");
        if (!TextUtils.isEmpty(time)) {
            // A caller-supplied "time" overrides the current clock. A value that is not a decimal
            // long throws NumberFormatException out of create.
            body.timestamp = Long.parseLong(time);
        }
        String runId = parameter.remove("runid");
        if (!TextUtils.isEmpty(runId)) {
            body.envInfo.runId = runId;
        }
        body.envInfo.gmInfo = GsonProvider.toJsonObject(SdkComponents.getInstance().getGameInfo().toJson());
        body.envInfo.chInfo = GsonProvider.toJsonObject(SdkComponents.getInstance().getChannelInfo().toJson());

        JSONObject accInfo = new JSONObject();
        String account = parameter.remove("accountId");
        // The account block is built only when "accountId" is present. The other four account keys
        // are then removed and copied even if they are missing; JSONObject.put with a null value
        // removes the key rather than storing null.
        if (account != null) {
            try {
                accInfo.put("accountId", account);
                accInfo.put("personId", parameter.remove("personId"));
                accInfo.put("creator", parameter.remove("creator"));
                accInfo.put("ucid", parameter.remove("ucid"));
                accInfo.put("userType", parameter.remove("userType"));
            } catch (JSONException e) {
                LOG.e(e);
            }
        }
        // The stored default account tag is used only for "sdk.role" events, and only when no
        // accountId was passed. For other events the account block stays an empty object.
        if (accInfo.length() == 0 && event.startsWith("sdk.role")) {
            // fill with default tag
            accInfo = SdkComponents.getInstance().getAccountInfo().toJson();
        }

        body.envInfo.accInfo = GsonProvider.toJsonObject(accInfo);

        // This runs before fillEnvironment, so the network, location and uuid keys that
        // fillEnvironment removes later are still present in "params". Moving this step below
        // fillEnvironment would strip them from the params block.
        Gson gson = new GsonBuilder().enableComplexMapKeySerialization().create();
        body.params = GsonProvider.parseJson(gson.toJson(parameter));

        JSONObject devTag = fillEnvironment(event, parameter);
        body.envInfo.devInfo = GsonProvider.toJsonObject(devTag);

        return body;
    }

    /**
     * Copies non-empty net, ip, latitude, longitude and uuid values into the device tag and
     * removes those keys from the map. The returned tag object is the one EnvironmentInfo handed
     * back, so the puts change that object directly.
     */
    private static JSONObject fillEnvironment(String event, Map<String, String> parameter) {
        JSONObject jo;
        // sdk.startup and sdk.install use the startup device tag; every other event uses the
        // regular tag.
        if (isStartupEvent(event)) {
            jo = SdkComponents.getInstance().getEnvironmentInfo().buildFullJson();
        } else {
            jo = SdkComponents.getInstance().getEnvironmentInfo().buildBaseJson();
        }

        String net = parameter.remove("net");
        if (!TextUtils.isEmpty(net)) {
            try {
                jo.put("net", net);
            } catch (JSONException e) {
                LOG.e(e);
            }
        }
        String ip = parameter.remove("ip");
        if (!TextUtils.isEmpty(ip)) {
            try {
                jo.put("ip", ip);
            } catch (JSONException e) {
                LOG.e(e);
            }
        }
        String latitude = parameter.remove("latitude");
        if (!TextUtils.isEmpty(latitude)) {
            try {
                jo.put("latitude", latitude);
            } catch (JSONException e) {
                LOG.e(e);
            }
        }
        String longitude = parameter.remove("longitude");
        if (!TextUtils.isEmpty(longitude)) {
            try {
                jo.put("longitude", longitude);
            } catch (JSONException e) {
                LOG.e(e);
            }
        }
        String uuid = parameter.remove("uuid");
        if (!TextUtils.isEmpty(uuid)) {
            try {
                jo.put("uuid", uuid);
            } catch (JSONException e) {
                LOG.e(e);
            }
        }
        return jo;
    }

    private static boolean isStartupEvent(String event) {
        // The isEmpty check is redundant for the equals tests, but it makes a null event return
        // false.
        return !TextUtils.isEmpty(event) && ("sdk.startup".equals(event) || "sdk.install".equals(event));
    }
}
