/*
 * Receives Firebase Cloud Messaging callbacks and forwards incoming messages to VendorSDK.onEvent
 * as JSON events. A message with a notification payload becomes an
 * EVT_ON_SERVER_NOTIFICATION_RECEIVED_INAPP event carrying title, content and ext. A data-only
 * message becomes EVT_ON_SERVER_MESSAGE carrying just ext. In both cases ext comes from
 * parseExtra, which keeps the data keys that begin with "ejoy:" and strips that prefix. The
 * deletion, send and send-error callbacks only log.
 */
package com.torbenix.unisdk.bbgame;

import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EjoySDKFirebaseMessagingService extends FirebaseMessagingService {
    private static final String tag = "EjoyFirebaseMsgService";
    private static final String EJOY_PREFIX = "ejoy:";

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
        Log.i(tag, "onDeletedMessages");
    }

    /**
     * Builds the ext object from the message data map. For example, data {"ejoy:url": "x",
     * "ejoy:": "y", "other": "z"} yields {"url": "x"}, because the bare prefix leaves an empty key
     * and unprefixed keys are skipped. Returns an empty object when there is no data, and keeps
     * the entries added before any put that throws.
     */
    private JSONObject parseExtra(RemoteMessage message) {
        JSONObject extra = new JSONObject();
        Map<String, String> map = message.getData();
        if (map.size() > 0) {
            try {
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    String key = entry.getKey();
                    // 提取前缀为 ejoy 的 key
                    if (key.startsWith(EJOY_PREFIX)) {

                        key = key.substring(EJOY_PREFIX.length());
                        if (!TextUtils.isEmpty(key)) {
                            extra.put(key, entry.getValue());
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return extra;
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        Log.i(tag, "onMessageReceived, message from: " + message.getFrom());
        RemoteMessage.Notification notification = message.getNotification();
        if (notification != null) {
            Log.i(tag, "remoteNotification is not null");
            Log.i(tag, "title: " + notification.getTitle());
            Log.i(tag, "body: " + notification.getBody());
            try {
                JSONObject json = new JSONObject();
                json.put("title", notification.getTitle());
                json.put("content", notification.getBody());

                JSONObject ext = parseExtra(message);
                // ext is always present, even as an empty object, so receivers can read it without
                // checking.
                json.put("ext", ext);

                VendorSDK.onEvent(VendorSDK.EVT_ON_SERVER_NOTIFICATION_RECEIVED_INAPP, json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Log.i(tag, "remoteNotification is null");
            // A data-only message whose data map is empty produces no event at all.
            if (message.getData().size() > 0) {
                try {
                    JSONObject json = new JSONObject();
                    JSONObject ext = parseExtra(message);
                    json.put("ext", ext);
                    VendorSDK.onEvent(VendorSDK.EVT_ON_SERVER_MESSAGE, json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onMessageSent(String msgId) {
        super.onMessageSent(msgId);
        Log.i(tag, "onMessageSent: " + msgId);
    }

    @Override
    public void onSendError(String errorMsg, Exception e) {
        super.onSendError(errorMsg, e);
        Log.i(tag, "onSendError, msg: " + errorMsg);
    }
}
