package cn.melbenex.library.thread.monitor;

/**
 * Told when a wrapped callable ran longer than its threshold.
 */
public interface INGCallableMonitor {
    /**
     * time is how long the call ran. It is reported only past the threshold.
     */
    void onCall(String name, long time);
}
