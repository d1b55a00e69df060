package cn.melbenex.sdk.d.stats;

/**
 * Receives the request counters RequestStats saved on an earlier day, one JSON object per day.
 */
public interface SdkListener {
    void onHistoryData(String data);
}
