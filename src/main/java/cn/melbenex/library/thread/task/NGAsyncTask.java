/*
 * Reimplements the AsyncTask life cycle on NGThreadPoolFactory's global pool, with timing reports.
 * executeOnExecutor runs onPreExecute on the calling thread, stores the params in the worker and
 * hands the FutureTask to an executor. The worker runs doInBackground on a pool thread and posts
 * the result to a main-looper handler, which calls onPostExecute or onCancelled and marks the task
 * FINISHED. Status moves from PENDING to RUNNING to FINISHED, so each instance runs once. Slow
 * phases and pool rejections are reported to sMonitor.
 */
package cn.melbenex.library.thread.task;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import cn.melbenex.library.thread.monitor.INGAsyncTaskMonitor;
import cn.melbenex.library.thread.threadpool.NGThreadPoolFactory;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * AsyncTask
 */
public abstract class NGAsyncTask<Params, Progress, Result> {
    private static final String TAG = "NGAsyncTask";

    /**
     * Message codes for sHandler: a task sends one result message and any number of progress
     * messages.
     */
    private static final int MSG_POST_RESULT = 0x1;
    private static final int MSG_PROGRESS_UPDATE = 0x2;
    public static final Executor THREAD_POOL_EXECUTOR;
    public static final Executor SERIAL_EXECUTOR = new SerialExecutor();

    private static final InternalHandler sHandler = new InternalHandler(Looper.getMainLooper());

    /**
     * Starts as SERIAL_EXECUTOR, so by default tasks run one after another rather than in
     * parallel.
     */
    private static volatile Executor sDefaultExecutor = SERIAL_EXECUTOR;

    /**
     * Written on the calling thread by executeOnExecutor and on the main thread by finish;
     * volatile so getStatus sees the latest value from any thread.
     */
    private volatile Status status = Status.PENDING;

    /**
     * Default monitor with empty callbacks: the timing checks and the rejection report still run,
     * but nothing is recorded.
     */
    private static INGAsyncTaskMonitor sMonitor = new INGAsyncTaskMonitor() {
        @Override
        public void onDoInBackground(String tid, long time) {

        }

        @Override
        public void onPreExecute(String tid, long time) {

        }

        @Override
        public void onPostExecute(String tid, long time) {

        }

        @Override
        public void onRejectedExecution(String tasks, long taskSize) {

        }
    };

    /**
     * 超过阈值后使用 {@link #sMonitor} 上报
     */
    public static int DoInBackgroundMaxTime = 200;
    /**
     * Thresholds in milliseconds, compared with >=, so a phase that takes exactly 200 ms is
     * reported.
     */
    public static int onPreExecuteMaxTime = 200;
    public static int OnPostExecuteTimeMaxTime = 200;

    /**
     * cancelled is set by cancel and read by publishProgress and finish; taskInvoked records that
     * the worker started, which decides whether call() or done() posts the result.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private final AtomicBoolean taskInvoked = new AtomicBoolean();

    /**
     * 状态
     * <p/>
     */
    public enum Status {
        /**
         * 等待中
         */
        PENDING,
        /**
         * 运行中
         */
        RUNNING,
        /**
         * 结束
         */
        FINISHED,
    }

    static {
        // The cast requires the global pool to be a ThreadPoolExecutor, otherwise class
        // initialization fails with ClassCastException. The handler is installed on the shared
        // pool, so it covers every user of that pool, not only these tasks.
        ThreadPoolExecutor executor = (ThreadPoolExecutor) NGThreadPoolFactory.getGlobalThreadPool();

        executor.setRejectedExecutionHandler(new NGRejectedExecutionHandler());

        THREAD_POOL_EXECUTOR = executor;
    }

    private final WorkerRunnable<Params, Result> worker = new WorkerRunnable<Params, Result>() {
        @Override
        public Result call() throws Exception {
            // Set first, so that if the future is cancelled while this runs, done() sees true and
            // does not post a second result.
            taskInvoked.set(true);

            // Lowers the priority of the pool thread running this task, and that thread keeps the
            // lower priority for later work.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            long start = System.currentTimeMillis();
            Result result = doInBackground(params);
            long time = System.currentTimeMillis() - start;

            if (time >= DoInBackgroundMaxTime) {
                sMonitor.onDoInBackground(taskName, time);
            }

            // Posting here rather than in done() lets a task that was cancelled mid-run still
            // deliver its result, which finish routes to onCancelled.
            return postResult(result);
        }
    };

    private final FutureTask<Result> future = new FutureTask<Result>(worker) {
        @Override
        protected void done() {
            try {
                // done() runs only after the future has completed, so get() returns at once here.
                ensureResultPosted(get());
            } catch (InterruptedException e) {
                Log.w(TAG, e);
            } catch (ExecutionException e) {
                // An exception from doInBackground is rethrown on the pool thread with its cause;
                // no result message is posted, so finish is not called and status stays RUNNING.
                throw new RuntimeException("An error occured while executing doInBackground()",
                        e.getCause());
            } catch (CancellationException e) {
                // Cancelled before the worker started: taskInvoked is false, so a null result is
                // posted and finish calls onCancelled(null).
                ensureResultPosted(null);
            }
        }

        @Override
        public String toString() {
            // SerialExecutor's wrapper and the rejection report both call toString, so queued
            // tasks show up by their class name.
            return taskName;
        }
    };

    /**
     * 任务名
     */
    private String taskName = getClass().getName();

    /**
     * Posts only when the worker never ran; when it did run, call() has already posted, so each
     * task sends at most one result message.
     */
    private void ensureResultPosted(Result result) {
        boolean wasTaskInvoked = taskInvoked.get();

        if (!wasTaskInvoked) {
            postResult(result);
        }
    }

    private Result postResult(Result result) {
        // The message carries this task and the result to the main looper, where InternalHandler
        // calls finish; the result is also returned so it becomes the future's value.
        @SuppressWarnings("unchecked")
        Message message = sHandler.obtainMessage(MSG_POST_RESULT,
                new AsyncTaskResult<Result>(this, result));
        message.sendToTarget();
        return result;
    }

    /**
     * 返回当前任务的状态
     * <p/>
     *
     * @return 任务状态.
     */
    public final Status getStatus() {
        return status;
    }

    /**
     * 重载该方法在任务执行前做一些事情,如UI操作
     * <p/>
     * 该方法将在UI线程中执行
     */
    protected void onPreExecute() {}

    /**
     * this method won't be invoked if the task was cancelled.
     *
     * @param result
     * @see #onCancelled(Object) {@link #onCancelled()}
     */
    protected void onPostExecute(Result result) {}

    /**
     * 在doInBackground更新Progress的进度后将触发该方法
     * <p/>
     *
     * @param values
     * @see {@link #publishProgress}
     */
    protected void onProgressUpdate(Progress... values) {}

    /**
     * 在{@link #onPostExecute}的代替方法
     * <p/>
     * 如果任务取消, doInBackground的返回值或异常将被忽略
     * <p/>
     *
     * @param result
     * @see #onCancelled
     * @see #cancel(boolean)
     * @see #isCancelled()
     */
    protected void onCancelled(Result result) {
        onCancelled();
    }

    /**
     * 任务被取消触发该方法
     * <p/>
     *
     * @see #onCancelled(Object)
     * @see #cancel(boolean)
     * @see #isCancelled()
     */
    protected void onCancelled() {}

    /**
     * 如果任务取消, 返回True
     * <p/>
     *
     * @return 如果任务取消, 返回True, 否则返回False
     * @see #cancel(boolean)
     */
    public final boolean isCancelled() {
        return cancelled.get();
    }

    /**
     * @see #isCancelled()
     * @see #onCancelled(Object)
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        // The flag is set before the future is cancelled, so if the result message has not been
        // handled yet, finish calls onCancelled instead of onPostExecute even though the future
        // had already completed.
        cancelled.set(true);
        return future.cancel(mayInterruptIfRunning);
    }

    public final Result get() throws InterruptedException, ExecutionException {
        return future.get();
    }

    public final Result get(long timeout, TimeUnit unit) throws InterruptedException,
            ExecutionException, TimeoutException {
        return future.get(timeout, unit);
    }

    /**
     * 默认执行器
     */
    public final NGAsyncTask<Params, Progress, Result> execute(Params... params) {
        return executeOnExecutor(sDefaultExecutor, params);
    }

    /**
     * Executes the task with the specified parameters.
     * <p/>
     *
     * @param exec
     * @param params
     * @return
     */
    public final NGAsyncTask<Params, Progress, Result> executeOnExecutor(Executor exec,
                                                                         Params... params) {
        // A second execute call fails at once: RUNNING and FINISHED both throw, so an instance can
        // run only once.
        if (status != Status.PENDING) {
            switch (status) {
                case RUNNING:
                    throw new IllegalStateException("Cannot execute task:"
                            + " the task is already running.");
                case FINISHED:
                    throw new IllegalStateException("Cannot execute task:"
                            + " the task has already been executed "
                            + "(a task can be executed only once)");
            }
        }

        status = Status.RUNNING;
        Log.d(TAG, String.format("start execute task [%s]", taskName));

        long start = System.currentTimeMillis();
        // onPreExecute runs synchronously on whatever thread called execute, before the work is
        // queued, and its time is measured against onPreExecuteMaxTime.
        onPreExecute();
        long time = System.currentTimeMillis() - start;
        if (time >= onPreExecuteMaxTime) {
            sMonitor.onPreExecute(taskName, time);
        }

        // params must be stored before the future is handed off, because the worker reads them
        // when the executor runs it.
        worker.params = params;
        exec.execute(future);

        return this;
    }

    public static void execute(Runnable runnable) {
        // Plain runnables share the default executor, so with SERIAL_EXECUTOR they wait in the
        // same line as tasks.
        sDefaultExecutor.execute(runnable);
    }

    /**
     * doInBackground在执行过程中,更新进度到UI线程
     * <p/>
     *
     * @param values
     * @see #onProgressUpdate(Object...)
     * @see #doInBackground(Object...)
     */
    protected final void publishProgress(Progress... values) {
        // Progress published after cancel is dropped, but messages queued before it are still
        // delivered to onProgressUpdate on the main thread.
        if (!isCancelled()) {
            sHandler.obtainMessage(MSG_PROGRESS_UPDATE, new AsyncTaskResult<Progress>(this, values))
                    .sendToTarget();
        }
    }

    /**
     * Called on the main thread by InternalHandler; onPostExecute is timed only when the task is
     * not cancelled, and status becomes FINISHED in both cases.
     */
    private void finish(Result result) {
        if (isCancelled()) {
            onCancelled(result);
        } else {
            long start = System.currentTimeMillis();
            onPostExecute(result);
            long time = System.currentTimeMillis() - start;
            if (time >= OnPostExecuteTimeMaxTime) {
                sMonitor.onPostExecute(taskName, time);
            }
        }
        status = Status.FINISHED;
    }

    /**
     * 执行任务
     * <p/>
     * 该方法将在非UI线程中执行
     * <p/>
     *
     * @param params
     * @return
     * @see #onPreExecute()
     * @see #onPostExecute
     * @see #publishProgress
     */
    protected abstract Result doInBackground(Params... params);

    /**
     * Runs submitted runnables one at a time, in submission order, on THREAD_POOL_EXECUTOR. Each
     * is wrapped so that finishing it, even by throwing, schedules the next one, and active holds
     * the wrapper currently handed to the pool.
     */
    private static class SerialExecutor implements Executor {
        final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
        Runnable active;

        @Override
        public synchronized void execute(final Runnable r) {
            tasks.offer(new Runnable() {
                @Override
                public void run() {
                    try {
                        r.run();
                    } finally {
                        scheduleNext();
                    }
                }

                @Override
                public String toString() {
                    return r.toString();
                }
            });

            // Only a submission into an idle executor starts the chain; later ones wait in tasks
            // until the running wrapper finishes.
            if (active == null) {
                scheduleNext();
            }
        }

        protected synchronized void scheduleNext() {
            // active becomes null when the deque is empty, which lets the next execute call
            // restart the chain.
            if ((active = tasks.poll()) != null) {
                THREAD_POOL_EXECUTOR.execute(active);
            }
        }
    }

    private abstract static class WorkerRunnable<Params, Result> implements Callable<Result> {
        Params[] params;
    }

    /**
     * Bundles a task with its data for a handler message; for a result message, data holds the
     * single result at index 0.
     */
    private static class AsyncTaskResult<Data> {
        final NGAsyncTask task;
        final Data[] data;

        AsyncTaskResult(NGAsyncTask task, Data... data) {
            this.task = task;
            this.data = data;
        }
    }

    private static class InternalHandler extends Handler {

        public InternalHandler(Looper looper) {
            super(looper);
        }

        @SuppressWarnings({"unchecked"})
        @Override
        public void handleMessage(Message msg) {
            AsyncTaskResult result = (AsyncTaskResult) msg.obj;

            switch (msg.what) {
                case MSG_POST_RESULT:
                    result.task.finish(result.data[0]);
                    break;
                case MSG_PROGRESS_UPDATE:
                    result.task.onProgressUpdate(result.data);
                    break;
            }
        }
    }

    /**
     * DiscardOldestPolicy drops the oldest queued runnable and retries the rejected one, unless
     * the pool is shut down; this subclass then reports what is left in the queue.
     */
    private static class NGRejectedExecutionHandler extends ThreadPoolExecutor.DiscardOldestPolicy {

        @Override
        public void rejectedExecution(Runnable runnable, ThreadPoolExecutor pool) {
            super.rejectedExecution(runnable, pool);

            StringBuilder builder = new StringBuilder();
            // Example: if three SerialExecutor wrappers are queued, the report is their three task
            // class names, each followed by a newline, and the size is 3.
            Iterator<Runnable> iter = pool.getQueue().iterator();
            while (iter.hasNext()) {
                Runnable r = iter.next();
                builder.append(r.toString() + "\n");
            }

            sMonitor.onRejectedExecution(builder.toString(), pool.getQueue().size());
        }
    }
}
