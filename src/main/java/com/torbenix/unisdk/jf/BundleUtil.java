package com.torbenix.unisdk.jf;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Carries event parameters through the state machine's messages.
 */
public class BundleUtil {

    /**
     * Each value is kept as its text (numbers, booleans and JSON values too); a null map gives an
     * empty Bundle.
     */
    public static Bundle map2Bundle(Map<String, Object> map) {
        Bundle bundle = new Bundle();
        if (map != null) {
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                // Null values are dropped, so the key is absent after the round trip instead of
                // holding "null".
                if (entry.getValue() != null) {
                    // An Integer 8 becomes "8" and true becomes "true"; bundle2StrHashMap does not
                    // restore the types.
                    bundle.putString(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
        }
        return bundle;
    }

    /** The values map2Bundle put, each as a string; a null Bundle gives an empty map. */
    public static HashMap<String, String> bundle2StrHashMap(Bundle bundle) {
        HashMap<String, String> map = new HashMap<>();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                // Bundle.getString gives null for a value that is not a String.
                map.put(key, bundle.getString(key));
            }
        }
        return map;
    }
}
