package cn.melbenex.sdk.d.helper;

import android.os.Handler;
import android.os.Looper;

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
     * only off the main thread. Because posts are wrapped in RunnableWrapper, removeCallbacks(r)
     * does not match earlier posts of r.
     */
    public static boolean post(Runnable r, boolean removeExisting) {
        boolean ret = false;
        if (HANDLER != null) {
            if (isOnMainThread()) {
                r.run();
            } else {
                if (removeExisting) {
                    HANDLER.removeCallbacks(r);
                }
                HANDLER.post(new RunnableWrapper(r));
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
