package com.bbgame.sdk.param;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the BBG vendor SDK: the parameters of a call.
 */
public class SDKParams {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void put(String key, String value) {
        values.put(key, value);
    }

    public void put(String key, boolean value) {
        values.put(key, value);
    }

    public Object get(String key) {
        return values.get(key);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
