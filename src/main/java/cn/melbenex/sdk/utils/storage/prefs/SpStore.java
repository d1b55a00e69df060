/*
 * Reads and writes string preferences in one private shared preferences file, looked up through
 * AppContext on each call, so AppContext.init must run first.
 */
package cn.melbenex.sdk.utils.storage.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import cn.melbenex.sdk.utils.AppContext;

/**
 * The SDK's preferences, in the app's shared preferences file "cn.melbenex.xdatasdk".
 */
public class SpStore {

    private static SharedPreferences prefs() {
        return AppContext.getContext().getSharedPreferences("cn.melbenex.xdatasdk", Context.MODE_PRIVATE);
    }

    public static String getString(String key, String def) {
        return prefs().getString(key, def);
    }

    public static void putString(String key, String value) {
        // apply writes to disk in the background; the in-memory value is visible to getString at
        // once.
        prefs().edit().putString(key, value).apply();
    }

    public static void remove(String key) {
        prefs().edit().remove(key).apply();
    }
}
