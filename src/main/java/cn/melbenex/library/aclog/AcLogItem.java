package cn.melbenex.library.aclog;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

/**
 * A log entry of string keys and values; its content is their flat JSON object. The AcLog's
 * appender fields are added first.
 */
public class AcLogItem extends AcLogItemBase {

    private final Map<String, String> params = new HashMap<String, String>();

    /**
     * Appender fields are added first, so a later add of the same key replaces them.
     */
    public AcLogItem(AcLog acLog, String action) {
        super(acLog);
        IAcLogAppender appender = acLog.getAcLogAppender();
        for (String key : appender.appenderKeySets()) {
            add(key, appender.getAppenderValue(key));
        }
    }

    public AcLogItem add(String key, String value) {
        params.put(key, value);
        return this;
    }

    /**
     * A null map adds nothing. Its entries overwrite keys already present.
     */
    public AcLogItem add(Map<String, String> map) {
        if (map != null) {
            params.putAll(map);
        }
        return this;
    }

    /**
     * Adds "lt", the local time in milliseconds.
     */
    public AcLogItem addLt() {
        return add("lt", String.valueOf(System.currentTimeMillis()));
    }

    protected String getParamString() {
        // Keys come from a HashMap, so their order in the JSON is not fixed.
        return new Gson().toJson(params);
    }

    @Override
    protected String buildUploadContent() {
        return getParamString();
    }
}
