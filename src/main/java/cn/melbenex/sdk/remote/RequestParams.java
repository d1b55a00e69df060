/*
 * Keeps request parameters in a string-keyed map with typed reads that fall back to a default
 * value.
 */
package cn.melbenex.sdk.remote;

import java.util.HashMap;
import java.util.Map;

/**
 * 服务请求参数封装类
 *
 */
public class RequestParams {

    private Map<String, Object> params = new HashMap<>();

    public RequestParams() {

    }

    public RequestParams(RequestParams other) {

        if (other == null || other.isEmpty()){
            return;
        }

        // Copies the entries into a new map, but the values themselves are shared with the other
        // instance.
        params.putAll(other.params);
    }

    public RequestParams(String paramKey, Object value) {

        params.put(paramKey, value);
    }

    public boolean isEmpty() {

        return params.isEmpty();
    }

    public boolean containsKey(String key) {

        return params.containsKey(key);
    }

    public RequestParams put(String key, Object value) {

        params.put(key, value);
        return this;
    }

    public <T> T get(String key,T def) {

        // The cast is unchecked. A value of another type fails with ClassCastException at the
        // caller's assignment, not here. A key stored with a null value returns def.
        T ret = (T) params.get(key);
        if (ret == null){
            ret = def;
        }

        return ret;
    }

    @Override
    public String toString() {

        return params.toString();
    }

    public static <T> T getOrDefault(RequestParams params,String key,T def) {

        if (params != null) {
            return params.get(key,def);
        }

        return def;
    }

    public void remove(String key) {
        params.remove(key);
    }
}
