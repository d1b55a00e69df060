/*
 * Static wrappers over SharedPreferences. Every method opens the preferences file named by the
 * service string through EjoySDK's context, and each write goes through commit, which blocks until
 * the change is written. The JSONObject entry points read their strings from params and catch
 * JSONException themselves, so a missing param only prints a stack trace: a write then changes
 * nothing, and getKey returns an empty object. None of them reads the chunk argument.
 */
package com.torbenix.ejoysdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.torbenix.ejoysdk.EjoySDK;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Key store on the app's preferences, one preferences file per service: typed for Java callers,
 * and as strings for Lua, whose params name the "service", the "key" and the "value".
 */
public class EjoyUtils {

    /**
     * Looked up on each call, so EjoySDK must already hold a context; the service string becomes
     * the file name.
     */
    private static SharedPreferences prefs(String service) {
        return EjoySDK.getInstance().getCtx().getSharedPreferences(service, Context.MODE_PRIVATE);
    }

    public static void setKey(String service, String key, long value) {
        prefs(service).edit().putLong(key, value).commit();
    }

    public static void setKey(String service, String key, int value) {
        prefs(service).edit().putInt(key, value).commit();
    }

    public static void setKey(String service, String key, String value) {
        prefs(service).edit().putString(key, value).commit();
    }

    /**
     * A key written by a setKey of another type makes this throw ClassCastException instead of
     * returning the default, and the same holds for getInt and getString.
     */
    public static long getLong(String service, String key, long defaultValue) {
        return prefs(service).getLong(key, defaultValue);
    }

    public static int getInt(String service, String key, int defaultValue) {
        return prefs(service).getInt(key, defaultValue);
    }

    public static String getString(String service, String key, String defaultValue) {
        return prefs(service).getString(key, defaultValue);
    }

    /**
     * {"value": the stored string}; an absent key leaves "value" out.
     */
    public static JSONObject getKey(JSONObject params, byte[] chunk) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("value", getString(params.getString("service"), params.getString("key"), null));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static void setKey(JSONObject params, byte[] chunk) {
        try {
            setKey(params.getString("service"), params.getString("key"), params.getString("value"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void deleteKey(JSONObject params, byte[] chunk) {
        try {
            // Removing a key that is absent changes nothing.
            prefs(params.getString("service")).edit().remove(params.getString("key")).commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void clearData(JSONObject params, byte[] chunk) {
        try {
            // Empties only the file named by service; keys under other services stay.
            prefs(params.getString("service")).edit().clear().commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
