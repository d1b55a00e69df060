/*
 * Static entry point that sends work to one of four places. Prioritized tasks go through the
 * NGTaskScheduler singleton, and direct submissions go to the global pool from
 * NGThreadPoolFactory. Delayed background work goes to a two-thread ScheduledThreadPoolExecutor,
 * and UI work is posted to a Handler on the main looper. Each target is created lazily by a
 * synchronized init method the first time a call needs it, so no setup call is required. shutdown
 * drops the pool and the scheduled executor, and a later call creates them again through the same
 * init methods.
 */
package cn.melbenex.library.thread;

import android.os.Handler;
import android.os.Looper;

import cn.melbenex.library.thread.task.NGCallable;
import cn.melbenex.library.thread.task.NGCallableWrapper;
import cn.melbenex.library.thread.task.NGRunnable;
import cn.melbenex.library.thread.task.NGRunnableWrapper;
import cn.melbenex.library.thread.task.NGTaskScheduler;
import cn.melbenex.library.thread.task.NGUIRunnableWrapper;
import cn.melbenex.library.thread.threadpool.NGThreadPoolFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 通用执行器
 */
public class TaskExecutor {
    /**
     * Set by initExecutor and cleared by shutdown; while it is null, the next submit fetches the
     * global pool from the factory again.
     */
    private static ExecutorService executor = null;
    private static ScheduledThreadPoolExecutor scheduledExecutor = null;
    private static Handler uiHandler = null;

    /**
     * 提交到任务调度器, 按优先级执行
     *
     * @param task
     */
    public static void executeTaskWithAnnotation(NGRunnable task) {
        initExecutor();
        // The task waits in the scheduler's priority queue; the scheduler thread later passes it
        // to submitTask(NGRunnableWrapper), so it still runs on the same global pool.
        NGTaskScheduler.getInstance().submit(task);
    }

    /**
     * 通用任务
     *
     * @param task
     */
    public static void executeTask(NGRunnable task) {
        initExecutor();
        checkTask(task);
        NGTaskScheduler.getInstance().submit(task);
    }

    private static void checkTask(NGRunnable task) {
    }

    /**
     * Runs the callable on the global pool through NGCallableWrapper, which times the call; unlike
     * executeTask, this bypasses the scheduler's priority queue and its concurrency cap.
     */
    public static <T> Future<T> submitTask(NGCallable<T> task) {
        initExecutor();
        return executor.submit(new NGCallableWrapper<T>(task));
    }

    public static <T> FutureTask<T> submitTask(NGRunnable task) {
        initExecutor();
        checkTask(task);
        return (FutureTask<T>) executor.submit(task);
    }

    /**
     * The scheduler's dispatch path: its thread passes each queued NGTaskRunnableWrapper here, and
     * that wrapper lowers the scheduler's running count when its task ends.
     */
    public static <T> FutureTask<T> submitTask(NGRunnableWrapper task) {
        initExecutor();
        checkTask(task.getNGRunnable());
        return (FutureTask<T>) executor.submit(task);
    }

    /**
     * 注册延迟执行
     */
    public static ScheduledFuture<?> scheduleTask(long delay, Runnable task) {
        initScheduledExecutor();
        // delay is in milliseconds; the task runs on one of the executor's two core threads, never
        // on the UI thread.
        return scheduledExecutor.schedule(task, delay, TimeUnit.MILLISECONDS);
    }

    public static void scheduleTaskOnUiThread(long delay, NGRunnable task) {
        initUiHandler();
        uiHandler.postDelayed(new NGUIRunnableWrapper(task), delay);
    }

    /**
     * UI线程通知
     *
     * @param runnable
     */
    public static void runTaskOnUiThread(Runnable runnable) {
        initUiHandler();

        uiHandler.post(runnable);
    }

    /**
     * UI线程通知
     *
     * @param task
     */
    public static void runTaskOnUiThread(NGRunnable task) {
        initUiHandler();
        uiHandler.post(new NGUIRunnableWrapper(task));
    }

    private static synchronized void initUiHandler() {
        if (uiHandler == null) {
            // Binding to the main looper lets any thread create the handler, while all posted work
            // still runs on the main thread.
            uiHandler = new Handler(Looper.getMainLooper());
        }
    }

    private static synchronized void initExecutor() {
        if (executor == null) {
            executor = NGThreadPoolFactory.getGlobalThreadPool();
        }
    }

    private static synchronized void initScheduledExecutor() {
        if (scheduledExecutor == null) {
            // Two core threads, so at most two delayed tasks run at the same moment; others wait
            // for a free thread.
            scheduledExecutor = new ScheduledThreadPoolExecutor(2);
        }
    }

    public static void shutdown() {
        // The reference is cleared before the factory destroys the pool; a later submit calls
        // initExecutor and asks the factory again.
        if (executor != null) {
            executor = null;
            NGThreadPoolFactory.destroy();
        }

        if (scheduledExecutor != null) {
            // shutdown stops new scheduling; under the executor's default policy, delayed tasks
            // that are already queued still run.
            scheduledExecutor.shutdown();
            scheduledExecutor = null;
        }
    }

}
