/*
 * Shows a toast from the "message" string and the "option" object, which is passed to ToastOpener
 * as JSON text; if either key is missing, the error is printed and no toast opens.
 */
package com.torbenix.ejoysdk;

import com.torbenix.ejoysdk.toast.ToastOpener;

import org.json.JSONObject;

public class EjoyToast {

    public static void open(JSONObject params, byte[] buf) {
        try {
            String message = params.getString("message");
            String option = params.getJSONObject("option").toString();
            ToastOpener.open(EjoySDK.getInstance().getCtx(), message, option);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
