/*
 * Runs the wrapped runnable, if one was given, and then passes the recorded start time to the
 * inherited monitor call.
 */
package cn.melbenex.library.thread.task;

/**
 * runnable的包装器，执行后调用monitor进行监控。
 */
public class NGUIRunnableWrapper extends NGRunnableWrapper {

    public NGUIRunnableWrapper(NGRunnable runnable) {
        super(runnable);
    }

    @Override
    public void run() {
        // The start time is taken before the null check, so monitor still runs when no runnable
        // was supplied.
        long startTime = System.currentTimeMillis();

        if (null != mRunnable) {
            mRunnable.run();
        }

        monitor(startTime);
    }
}
