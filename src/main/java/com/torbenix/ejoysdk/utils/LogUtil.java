package com.torbenix.ejoysdk.utils;

import android.util.Log;

import org.json.JSONObject;

/**
 * The SDK's log: info lines are written once Lua opens the log, errors always.
 */
public class LogUtil {
    private static final String TAG = "ejoysdk";
    private static boolean sOpen = false;

    /**
     * Info logging stays on for the rest of the process; nothing turns it off, and params are not
     * read.
     */
    public static void openLog(JSONObject params) {
        sOpen = true;
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        if (sOpen) {
            Log.i(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
