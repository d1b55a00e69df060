package cn.melbenex.library.thread.monitor;

/**
 * Told when a step of an NGAsyncTask ran longer than its threshold, or when the pool rejected a
 * task.
 */
public interface INGAsyncTaskMonitor {
    /**
     * time is how long doInBackground ran. It is reported only past the threshold.
     */
    void onDoInBackground(String tid, long time);

    void onPreExecute(String tid, long time);

    void onPostExecute(String tid, long time);

    void onRejectedExecution(String tasks, long taskSize);
}
