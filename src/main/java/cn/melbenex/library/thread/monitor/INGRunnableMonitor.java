package cn.melbenex.library.thread.monitor;

/**
 * Told when a wrapped runnable ran longer than its threshold.
 */
public interface INGRunnableMonitor {
    /**
     * time is how long the run took. It is reported only past the threshold.
     */
    void onRun(String tid, String task, long time);
}
