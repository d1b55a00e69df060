/*
 * Wraps an NGCallable so its run time is measured and reported to sMonitor when it exceeds
 * OnCallableMaxTime milliseconds; TaskExecutor.submitTask uses it for callables.
 */
package cn.melbenex.library.thread.task;

import cn.melbenex.library.thread.monitor.INGCallableMonitor;

import java.util.concurrent.Callable;

public class NGCallableWrapper<V> implements Callable<V> {
    private static final String TAG = "NGCallableWrapper";

    /**
     * 超过阈值后使用{@link #sMonitor}上报
     */
    public static int OnCallableMaxTime = 200;

    private static INGCallableMonitor sMonitor = new INGCallableMonitor() {
        @Override
        public void onCall(String name, long time) {

        }
    };

    private NGCallable<V> callable;

    public NGCallableWrapper(NGCallable<V> callable) {
        this.callable = callable;
    }

    @Override
    public V call() throws Exception {
        long start = System.currentTimeMillis();
        V ret = null;
        if (callable != null) {
            ret = callable.call();
        }

        long time = System.currentTimeMillis() - start;
        // The comparison is strictly greater than, so a 200 ms call is not reported and a 201 ms
        // call is; if call() throws, nothing is timed or reported.
        if (time > OnCallableMaxTime) {
            sMonitor.onCall(callable.getName(), time);
        }
        return ret;
    }
}
