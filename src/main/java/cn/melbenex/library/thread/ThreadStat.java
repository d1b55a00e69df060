/*
 * Forwards thread statistics to a single registered IThreadStat listener, and drops them when none
 * is registered. Every method is synchronized on the class, so registration and forwarding are
 * serialized and the listener's callbacks run while that lock is held.
 */
package cn.melbenex.library.thread;

/**
 * 通用多线程统计
 *
 */
public class ThreadStat {
    private static IThreadStat stat;

    public interface IThreadStat {
        void statCallable(String name, String task, long time);
        void statRunnable(String name, String task, long time);
        void statAsyncTaskBackground(String name, String task, long time);
        void statAsyncTaskPreExecute(String name, String task, long time);
        void statAsyncTaskPostExecute(String name, String task, long time);
        void statAsyncTaskRejected(String name, String task, int size);
    }


    /**
     * First registration wins: a null listener, or any listener while one is already set, returns
     * false and leaves the current one in place until unregisterStat clears it.
     */
    public synchronized static boolean registerStat(IThreadStat l) {
        if (l != null && stat == null) {
            stat = l;
            return true;
        }
        return false;
    }

    public synchronized static void unregisterStat() {
        stat = null;
    }

    public synchronized static void statCallable(String task, long time) {
        if (stat != null) {
            // name暂设为空
            stat.statCallable("", task, time);
        }
    }

    public synchronized static void statRunnable(String tid, String task, long time) {
        if (stat != null) {
            // Only this forward passes the caller's value (tid) through as the name; the other
            // forwards fill the name in themselves.
            stat.statRunnable(tid, task, time);
        }
    }

    public synchronized static void statAsyncTaskBackground(String task, long time) {
        if (stat != null) {
            stat.statAsyncTaskBackground("", task, time);
        }
    }

    public synchronized static void statAsyncTaskPreExecute(String task, long time) {
        if (stat != null) {
            stat.statAsyncTaskPreExecute("", task, time);
        }
    }

    public synchronized static void statAsyncTaskPostExecute(String task, long time) {
        if (stat != null) {
            stat.statAsyncTaskPostExecute("", task, time);
        }
    }

    public synchronized static void statAsyncTaskRejected(String tasks, int taskSize) {
        if (stat != null) {
            stat.statAsyncTaskRejected("", tasks, taskSize);
        }
    }
}
