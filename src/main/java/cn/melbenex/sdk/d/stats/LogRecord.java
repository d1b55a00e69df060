package cn.melbenex.sdk.d.stats;

import cn.gosdk.base.gson.annotations.Expose;
import cn.gosdk.base.gson.annotations.SerializedName;

/**
 * One log entry in Gson form: content type, count and value.
 */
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
