package com.torbenix.ejoysdk.browser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Browser settings parsed from JSON: compact mode (close button over the page, transparent pages
 * allowed) and the data sent back with the close event.
 */
public class BrowserOption {

    public boolean compactMode = false;
    public String closeEventData = "";

    public BrowserOption(String jsonString) {
        JSONObject jsonObject;
        try {
            // On invalid or null JSON the defaults remain: the simple navbar, empty close data.
            jsonObject = new JSONObject(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // Missing keys keep the defaults above. optBoolean also accepts the strings "true" and
        // "false".
        this.compactMode = jsonObject.optBoolean("compactMode", this.compactMode);
        this.closeEventData = jsonObject.optString("closeEventData", this.closeEventData);
    }
}
