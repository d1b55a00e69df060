/*
 * Uses reflection to replace the static THREAD_POOL_EXECUTOR field of android.os.AsyncTask with
 * NGThreadPoolFactory's global pool, so work that AsyncTask sends to that field lands in the
 * shared pool.
 */
package cn.melbenex.library.thread.task;

import android.util.Log;

import cn.melbenex.library.thread.threadpool.NGThreadPoolFactory;

import java.lang.reflect.Field;

/**
 * 为Android提供的AsyncTask提供自定义线程池的Hook功能
 *
 */
public class AsyncTaskHook {

    /**
     * 通过反射Hook Android提供的AsyncTask
     *
     * @see java.util.concurrent.ThreadPoolExecutor THREAD_POOL_EXECUTOR
     */
    public static void hookAsyncThreadPoolExecutor() {
        try {
            Field fieldThreadPoolExec;
            Class<?> asyncTaskClass = Class.forName("android.os.AsyncTask");
            fieldThreadPoolExec = asyncTaskClass.getDeclaredField("THREAD_POOL_EXECUTOR");
            fieldThreadPoolExec.setAccessible(true);
            // For a static field the first argument of Field.set is ignored. The three checked
            // failures are only logged, so callers cannot tell whether the swap took effect;
            // unchecked ones, such as a SecurityException from setAccessible, still propagate.
            fieldThreadPoolExec.set(asyncTaskClass, NGThreadPoolFactory.getGlobalThreadPool());

        } catch (ClassNotFoundException e) {
            // log: android.os.AsyncTask class is not found
            Log.e("AsyncTaskHook", "ClassNotFoundException: " + e.getMessage());
        } catch (NoSuchFieldException e) {
            // log: THREAD_POOL_EXECUTOR is not found
            Log.e("AsyncTaskHook", "NoSuchFieldException: " + e.getMessage());
        } catch (IllegalAccessException e) {
            Log.e("AsyncTaskHook", "IllegalAccessException: " + e.getMessage());
        }

    }

}
