/*
 * Singleton dispatcher that holds submitted NGRunnables in a priority queue and lets at most five
 * run at once. Its own thread, started by the first getInstance call, takes the highest-priority
 * wrapper, hands it to TaskExecutor's pool and counts it as running. Each wrapper lowers the count
 * when its task ends.
 */
package cn.melbenex.library.thread.task;

import cn.melbenex.library.thread.TaskExecutor;

import java.util.concurrent.PriorityBlockingQueue;

public class NGTaskScheduler implements Runnable {
    private static NGTaskScheduler instance;

    /** 最大并发任务数 */
    private static final int MAX_CONCURRENT_TASKS = 5;

    /**
     * Counts tasks handed to the pool and not yet finished; it changes only through the
     * synchronized increase and decrease methods.
     */
    private int runningCount = 0;

    private PriorityBlockingQueue<NGTaskRunnableWrapper> queue;
    private Thread workerThread;

    private NGTaskScheduler() {
        queue = new PriorityBlockingQueue<NGTaskRunnableWrapper>();
        workerThread = new Thread(this);
        workerThread.start();
    }

    public synchronized static NGTaskScheduler getInstance() {
        if (instance == null) {
            instance = new NGTaskScheduler();
        }
        return instance;
    }

    /**
     * 提交任务到队列
     *
     * @param runnable
     */
    public void submit(NGRunnable runnable) {
        if (runnable != null) {
            queue.offer(new NGTaskRunnableWrapper(runnable));
        }
    }

    @Override
    public void run() {
        while (true) {
            // Any exception, including an interruption of take, is swallowed and the loop
            // continues, so the thread does not exit.
            try {
                NGTaskRunnableWrapper r = queue.take();
                if (r != null) {
                    // At the cap the taken wrapper goes back into the queue and the loop takes
                    // again, so a sixth task waits until a running one brings the count down to
                    // four.
                    if (runningCount < MAX_CONCURRENT_TASKS) {
                        TaskExecutor.submitTask(r);
                        increaseTaskCount();
                    } else {
                        queue.offer(r);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    public synchronized void increaseTaskCount() {
        runningCount++;
    }

    public synchronized void decreaseTaskCount() {
        runningCount--;
    }

}
