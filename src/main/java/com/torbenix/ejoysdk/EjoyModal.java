/*
 * Opens a modal from Lua with the request's title and its option object passed as a JSON string. A
 * missing key is only printed, so nothing opens.
 */
package com.torbenix.ejoysdk;

import com.torbenix.ejoysdk.modal.ModalOpener;

import org.json.JSONObject;

public class EjoyModal {
    public static void open(int cbid, JSONObject params, byte[] _chunk) {
        try {
            String title = params.getString("title");
            String optionString = params.getJSONObject("option").toString();

            ModalOpener.open(EjoySDK.getInstance().getCtx(), cbid, title, optionString);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
