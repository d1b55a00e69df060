/*
 * Queue entry for NGTaskScheduler: runs the inner NGRunnable on a pool thread and, however the
 * task ends, frees one of the scheduler's running slots.
 */
package cn.melbenex.library.thread.task;

public class NGTaskRunnableWrapper extends NGRunnableWrapper implements Comparable<NGRunnableWrapper> {

    public NGTaskRunnableWrapper(NGRunnable r) {
        super(r);
    }

    @Override
    public void run() {
        try {
            long start = System.currentTimeMillis();
            if (mRunnable != null)
                mRunnable.run();
            monitor(start);
        } finally {
            // In finally so that a throwing task still releases its slot; without it the
            // scheduler's count would stay raised.
            NGTaskScheduler.getInstance().decreaseTaskCount();
        }

    }

    @Override
    public int compareTo(NGRunnableWrapper another) {
        // Delegates to the inner tasks' priorities, and this is what orders the scheduler's
        // PriorityBlockingQueue.
        return another == null ? 1 : mRunnable.compareTo(another.mRunnable);
    }
}
