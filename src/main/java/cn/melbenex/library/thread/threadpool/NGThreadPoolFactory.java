/*
 * Lazily builds one process-wide ThreadPoolExecutor and gives the same instance to every caller
 * until destroy shuts it down and clears the field; the next get then builds a fresh pool. Both
 * entry points are synchronized on the class, so creation and teardown do not interleave. Threads
 * come from NGThreadFactory, which names each one by pool and counters and makes it non-daemon
 * with normal priority.
 */
package cn.melbenex.library.thread.threadpool;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 全局线程池管理类 线程池默认Core为CPU个数 +
 * 1，Max为CPU个数 * 2 + 1。
 */
public class NGThreadPoolFactory {

    private static final int CPU_COUNT = Runtime.getRuntime()
            .availableProcessors();
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    /**
     * For example, with 4 processors the core size is 5 and the maximum is 9.
     */
    private static final int MAX_POOL_SIZE = CPU_COUNT * 2 + 1;
    private static final int MIN_SIZE = 1;
    private static ExecutorService globalThreadPool;
    /**
     * The queue is static and unbounded, so a pool rebuilt after destroy reuses it. Because offers
     * to it succeed in practice, the executor keeps at most CORE_POOL_SIZE threads and the discard
     * policy is effectively not reached.
     */
    private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>();

    /**
     * 获取全局线程
     */
    public static synchronized ExecutorService getGlobalThreadPool() {
        if (null == globalThreadPool) {
            globalThreadPool = createThreadPool();
        }
        return globalThreadPool;
    }

    public static synchronized void destroy() {
        globalThreadPool.shutdown();
        globalThreadPool = null;
    }

    /**
     * 创建线程池
     *
     * @return ExecutorService 线程池对象中的 Queue 是 LinkedBlockingQueue 无界队列
     */
    private static ExecutorService createThreadPool() {
        // Idle threads above the core count are released after 1 second.
        return new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, 1,
                TimeUnit.SECONDS, workQueue, new NGThreadFactory(),
                new ThreadPoolExecutor.DiscardOldestPolicy());
    }

    static class NGThreadFactory implements ThreadFactory {
        private static final AtomicInteger POOL_ID_COUNTER = new AtomicInteger(
                1);
        private static final AtomicInteger THREAD_TOTAL_COUNTER = new AtomicInteger(
                1);
        private final AtomicInteger threadIdCounter = new AtomicInteger(1);
        private final ThreadGroup group;
        private final String poolName;

        NGThreadFactory() {
            SecurityManager s = System.getSecurityManager();
            group = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
            // POOL_ID_COUNTER is static, so each factory gets the next id, one per
            // createThreadPool call: pool-id-1, then pool-id-2 after a rebuild.
            poolName = "pool-id-" + POOL_ID_COUNTER.getAndIncrement();
        }

        @Override
        public Thread newThread(Runnable r) {
            // Example: the second thread of the first pool, created fifth across all pools, is
            // named pool-id-1-thread-id-2-total-thread-num-5. A stack size of 0 means no size is
            // requested.
            Thread t = new Thread(group, r, poolName + "-thread-id-" + threadIdCounter.getAndIncrement() +
                    "-total-thread-num-" + THREAD_TOTAL_COUNTER.getAndIncrement(), 0);
            // A new thread inherits daemon status and priority from its creator, so both are reset
            // here.
            if (t.isDaemon()) {
                t.setDaemon(false);
            }

            if (t.getPriority() != Thread.NORM_PRIORITY) {
                t.setPriority(Thread.NORM_PRIORITY);
            }

            return t;
        }
    }
}
