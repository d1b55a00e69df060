/*
 * Shares one Gson that skips fields lacking Expose, and turns JSON text, bytes or an org.json
 * object into a Gson JsonObject. Every path ends in parseJson(String), which gives null for
 * non-objects or bad text.
 */
package cn.melbenex.sdk.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The SDK's Gson: only fields marked with Expose are read and written.
 */
public class GsonProvider {
    private static final Gson GSON = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    public static Gson getGson() {
        return GSON;
    }

    public static JsonObject toJsonObject(JSONObject json) {
        return json == null ? null : parseJson(json.toString());
    }

    /**
     * Null when the text is not a JSON object.
     */
    public static JsonObject parseJson(String json) {
        try {
            JsonElement element = JsonParser.parseString(json);
            // An array or primitive such as "[1]" parses fine but yields null here.
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static JsonObject parseJson(byte[] json) {
        // The bytes are decoded as UTF-8.
        return parseJson(new String(json, StandardCharsets.UTF_8));
    }
}
