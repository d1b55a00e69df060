/*
 * Singleton front end that turns calls into messages for one XDataStateMachine, created and
 * started when the class initializes. Calls return as soon as their message is queued, and the
 * actual work happens in the state machine. An event goes from JSON to a map, then into a Bundle,
 * and is sent as MSG_COMMIT_EVENT. Events whose names start with "sdk.role" first send
 * MSG_ON_UPDATE with the role data.
 */
package com.torbenix.unisdk.jf;

import android.os.Bundle;
import android.os.Message;

import cn.melbenex.sdk.export.AgaConfig;
import cn.melbenex.sdk.export.InitParam;

import com.torbenix.ejoysdk.utils.LogUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class XDataEngine {

    /**
     * The single state machine, started in the constructor; every public method only sends it
     * messages.
     */
    private XDataStateMachine mXDataStateMachine;
    private static final String TAG = "xdata";

    private XDataEngine() {
        mXDataStateMachine = new XDataStateMachine(TAG);
        mXDataStateMachine.start();
    }

    /**
     * Created eagerly during class initialization, so the state machine is running before the
     * first getInstance returns.
     */
    private static final XDataEngine engine = new XDataEngine();

    public static XDataEngine getInstance() {
        return engine;
    }

    //初始化参数
    public void init(InitParam initParam, AgaConfig initConfig) {
        // Both objects travel in one map message under the keys "initParam" and "initConfig".
        Map<String, Object> initMap = new HashMap<>();
        initMap.put("initParam", initParam);
        initMap.put("initConfig", initConfig);
        mXDataStateMachine.sendMessage(XDataStateMachine.MSG_INIT, initMap);
    }

    //页面回到前台回调
    public void onResume() {
        LogUtil.i(TAG + " >> onResume call begin");
        mXDataStateMachine.sendMessage(XDataStateMachine.MSG_ON_RESUME);
    }

    //页面退到后台回调
    public void onPause() {
        LogUtil.i(TAG + " >> onPause call begin");
        mXDataStateMachine.sendMessage(XDataStateMachine.MSG_ON_PAUSE);
    }

    // 退出游戏时回调
    public void onDestroy() {
        LogUtil.i(TAG + " >> onDestroy call begin");
        mXDataStateMachine.sendMessage(XDataStateMachine.MSG_ON_DESTROY);
    }

    // 角色信息变化回调
    public void onUpdate(InitParam param) {
        LogUtil.i(TAG + " >> onUpdate call begin");
        mXDataStateMachine.sendMessage(XDataStateMachine.MSG_ON_UPDATE, param);
    }

    //维护事件上报
    public void commitEvent(String event, JSONObject paramData) {
        Map<String, Object> param = new HashMap<>();
        // A null paramData sends the event with an empty map.
        if (paramData != null) {
            // Example: "sdk.role.login" with {"player_id":"7","player_name":"A
            // B","player_level":3} gives roleId "7", roleName "AB", serverId "1" (missing),
            // serverName "" and roleLevel "3".
            if (event.startsWith("sdk.role")) {
                //角色事件：取出角色信息并同步更新
                String serverId = paramData.optString("server_id", "1");
                String serverName = paramData.optString("server_name");
                String roleId = paramData.optString("player_id");
                String roleName = paramData.optString("player_name", "");
                roleName = replaceBlank(roleName);
                String roleLevel = paramData.optString("player_level", "1");
                // uid goes only into the InitParam as accountId, not into the event map.
                String uid = paramData.optString("uid", "");
                param.put("roleId", roleId);
                param.put("roleName", roleName);
                param.put("serverId", serverId);
                param.put("serverName", serverName);
                param.put("roleLevel", roleLevel);

                InitParam paramInit = new InitParam();
                paramInit.serverId = serverId;
                paramInit.serverName = serverName;
                paramInit.roleId = roleId;
                paramInit.roleName = roleName;
                paramInit.roleLevel = roleLevel;
                paramInit.accountId = uid;
                // The update message is sent before the event message for the same call.
                onUpdate(paramInit);
            } else {
                //其它透传
                Iterator<String> iterator = paramData.keys();
                // Non-role events copy every key, passing each raw value, nested JSON included, to
                // the map.
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    Object value = paramData.opt(key);
                    param.put(key, value);
                }
            }
        }
        this.commitEvent(event, param);
    }

    //维护定义事件上报
    public void commitEvent(String eventName, Map<String, Object> paramData) {
        commitEvent(eventName, paramData, false);
    }

    /**
     * All event paths end here as MSG_COMMIT_EVENT, with the data carried in a Bundle.
     */
    private void commitEvent(String eventName, Map<String, Object> paramData, boolean isOnlyOnce) {
        // The Bundle carries the keys "event", "isOnlyOnce" and "param". A null name throws here,
        // in the caller's thread, before any message is sent.
        Bundle bundle = getEventParam(eventName, paramData, isOnlyOnce);
        Message message = mXDataStateMachine.obtainMessage(XDataStateMachine.MSG_COMMIT_EVENT);
        message.setData(bundle);
        mXDataStateMachine.sendMessage(message);// 上报事件
    }

    //只传事件名称
    private void commitEvent(String event) {
        // Passes null params to the Bundle conversion; it differs from commitOnceEvent only in the
        // isOnlyOnce flag.
        this.commitEvent(event, null, false);
    }

    //只传事件名称 强调只上报一次
    private void commitOnceEvent(String event) {
        this.commitEvent(event, null, true);
    }

    private static String replaceBlank(String str) {
        // A null input returns "".
        String dest = "";
        if (str != null) {
            // \s* already matches every whitespace run, so spaces, tabs and newlines are all
            // removed; for example, "A B\tC" becomes "ABC".
            Pattern p = Pattern.compile("\\s*|\t|\r|\n");
            Matcher m = p.matcher(str);
            dest = m.replaceAll("");
        }
        return dest;
    }

    private Bundle getEventParam(String eventName, Map<String, Object> params, boolean isOnlyOnce) {
        if (eventName == null) {
            throw new RuntimeException("event key should not be null!");
        }
        Bundle bundle = new Bundle();
        bundle.putString("event", eventName);
        bundle.putBoolean("isOnlyOnce", isOnlyOnce);
        bundle.putBundle("param", BundleUtil.map2Bundle(params));
        return bundle;
    }
}
