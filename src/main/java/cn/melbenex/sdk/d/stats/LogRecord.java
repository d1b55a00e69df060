/*
 * Holds one log entry for Gson: a content type, a count and a string value, each written under its
 * own field name.
 */
package cn.melbenex.sdk.d.stats;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LogRecord {
    @Expose
    @SerializedName("contentType")
    public int contentType;

    @Expose
    @SerializedName("logNum")
    public int logNum;

    @Expose
    @SerializedName("logValue")
    public String logValue;
}
