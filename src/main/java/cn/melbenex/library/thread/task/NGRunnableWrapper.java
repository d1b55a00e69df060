/*
 * Abstract Runnable that holds an NGRunnable for a subclass to run, and exposes it through
 * getNGRunnable so TaskExecutor can check the inner task.
 */
package cn.melbenex.library.thread.task;

import cn.melbenex.library.thread.monitor.INGRunnableMonitor;

public abstract class NGRunnableWrapper implements Runnable {
    private static final String TAG = "NGRunnableWrapper";

    public static int OnRunnableMaxTime = 200;

    protected static INGRunnableMonitor sDefaultRunnableMonitor = new INGRunnableMonitor() {
        @Override
        public void onRun(String tid, String task, long time) {

        }
    };

    protected NGRunnable mRunnable;

    public NGRunnableWrapper(NGRunnable r) {
        this.mRunnable = r;
    }

    public NGRunnable getNGRunnable() {
        return mRunnable;
    }

    @Override
    public abstract void run();

    /**
     * Hook that subclasses call with the start time after running a task; this version does
     * nothing.
     */
    protected void monitor(long start) {
    }

}
