package com.torbenix.ejoysdk.toast;

import android.app.Activity;
import android.widget.Toast;

import org.json.JSONObject;

public class ToastOpener {
    /**
     * The option's "duration" is "long" for a long toast; anything else shows a short one.
     */
    public static void open(Activity activity, String message, String optionString) throws Exception {
        // A malformed optionString throws JSONException before any toast is shown.
        JSONObject option = new JSONObject(optionString);
        // optString gives "" for an absent key, so no option means a short toast.
        int duration = "long".equals(option.optString("duration")) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
        Toast.makeText(activity, message, duration).show();
    }
}
