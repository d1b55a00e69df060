package cn.melbenex.sdk.d.helper;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public class MainThread {
    private static Handler HANDLER = new Handler(Looper.getMainLooper());
    public static Handler getHandler(){
        return HANDLER;
    }

    /**
     * After release, post returns false, while isOnMainThread throws on the null handler.
     */
    public static void release(){
        if (HANDLER != null){
            HANDLER.removeCallbacksAndMessages(null);
            HANDLER = null;
        }
    }

    public static boolean isOnMainThread() {
        return Looper.myLooper() == HANDLER.getLooper();
    }

    public static boolean post(Runnable r) {
        return post(r, false);
    }

    /**
     * On the main thread the runnable runs right away, synchronously. removeExisting is checked
     * only off the main thread. Posts are wrapped in RunnableWrapper and carry r as their token,
     * which is how earlier posts of r are found.
     */
    public static boolean post(Runnable r, boolean removeExisting) {
        boolean ret = false;
        if (HANDLER != null) {
            if (isOnMainThread()) {
                r.run();
            } else {
                if (removeExisting) {
                    HANDLER.removeCallbacksAndMessages(r);
                }
                HANDLER.postAtTime(new RunnableWrapper(r), r, SystemClock.uptimeMillis());
            }
            ret = true;
        }
        return ret;
    }

    private static class RunnableWrapper implements Runnable {
        private Runnable task = null;

        public RunnableWrapper(Runnable target) {
            task = target;
        }

        public void run() {
            task.run();
        }
    }
}
