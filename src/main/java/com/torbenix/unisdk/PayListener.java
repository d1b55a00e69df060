/*
 * Callbacks reporting a payment's outcome by order id; a failure carries a PAY_ERROR and a
 * message.
 */
package com.torbenix.unisdk;

import org.json.JSONObject;

public interface PayListener {
    enum PAY_ERROR {
        PAY_CANCEL,
    }

    void onSuccess(String channel, String orderId, JSONObject ext);

    void onFailure(String channel, String orderId, PAY_ERROR error, String message, JSONObject ext);
}
