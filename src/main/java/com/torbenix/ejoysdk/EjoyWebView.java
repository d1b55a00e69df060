/*
 * Acts as a thin bridge to BrowserOpener for opening, closing and querying an in-app browser;
 * parse or open failures are printed and swallowed.
 */
package com.torbenix.ejoysdk;

import com.torbenix.ejoysdk.browser.BrowserOpener;

import org.json.JSONObject;

public class EjoyWebView {

    /**
     * url, injection and option are all required, and if any is missing the catch skips the open.
     * The two objects are passed on as JSON strings.
     */
    public static void open(JSONObject params, byte[] buf) {
        try {
            String url = params.getString("url");
            String injection = params.getJSONObject("injection").toString();
            String option = params.getJSONObject("option").toString();
            BrowserOpener.open(EjoySDK.getInstance().getCtx(), url, injection, option);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void close(JSONObject params, byte[] buf) {
        try {
            BrowserOpener.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replies {"isOpened": true or false} from BrowserOpener's current state.
     */
    public static JSONObject isOpened(JSONObject params, byte[] buf) {
        JSONObject resp = new JSONObject();
        try {
            resp.put("isOpened", BrowserOpener.isOpened());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resp;
    }
}
