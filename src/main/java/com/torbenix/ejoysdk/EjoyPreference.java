/*
 * Stores and reads long, int and String values through EjoyUtils under one fixed preference
 * service. The one-argument getters pass 0, or null for strings, as the default value.
 */
package com.torbenix.ejoysdk;

import com.torbenix.ejoysdk.utils.EjoyUtils;

public class EjoyPreference {
    /**
     * Every accessor here uses this one service name, so all keys written through this class share
     * one namespace, separate from the permission helper's service.
     */
    private static final String EJOY_SP_SERVICE = "ejoysdk";

    public static void setLong(String key, long value) {
        EjoyUtils.setKey(EJOY_SP_SERVICE, key, value);
    }

    public static long getLong(String key, long defaultValue) {
        return EjoyUtils.getLong(EJOY_SP_SERVICE, key, defaultValue);
    }

    public static long getLong(String key) {
        return getLong(key, 0);
    }

    public static void setInt(String key, int value) {
        EjoyUtils.setKey(EJOY_SP_SERVICE, key, value);
    }

    public static int getInt(String key, int defaultValue) {
        return EjoyUtils.getInt(EJOY_SP_SERVICE, key, defaultValue);
    }

    public static int getInt(String key) {
        return getInt(key, 0);
    }

    public static void setString(String key, String value) {
        EjoyUtils.setKey(EJOY_SP_SERVICE, key, value);
    }

    public static String getString(String key, String defaultValue) {
        return EjoyUtils.getString(EJOY_SP_SERVICE, key, defaultValue);
    }

    public static String getString(String key) {
        return getString(key, null);
    }
}
