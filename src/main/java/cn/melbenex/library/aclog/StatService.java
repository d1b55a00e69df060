/*
 * Schedules periodic flush and send work for each registered AbstractStat on one Handler, which
 * runs on a Looper the caller supplies or on a HandlerThread this class starts itself. startStat
 * creates the single shared instance that registerStat and the other static methods use, so it
 * must run first. Each registration gets three self-rescheduling tasks (flush, high-priority send,
 * low-priority send), each repeating at its stat's interval but never sooner than a minimum delay.
 * A task does work and reposts itself only while its stat is still a key in registeredStats, which
 * is how unregisterStat ends the loop.
 */
package cn.melbenex.library.aclog;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import cn.melbenex.library.log.NGLog;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;

public class StatService {

    private static final NGLog logger = NGLog.createNGLog(StatService.class.getName());
    /**
     * Set to null by stopStat.
     */
    protected Handler mHandler;
    /**
     * Keys are matched by AbstractStat's equals and hashCode; an entry exists exactly while a stat
     * is registered.
     */
    final Map<AbstractStat, StatRunnables> registeredStats;
    /**
     * Created by startStat and cleared by stopStat; the static methods use it without a null
     * check.
     */
    static StatService instance;
    /**
     * Non-null only when this class started its own thread, which tells stopStat whether it owns
     * the looper.
     */
    private HandlerThread handlerThread;

    private StatService(Context context, Looper looper) {
        super();
        this.registeredStats = new Hashtable<>(2);
        // Without a looper a dedicated HandlerThread is started and its looper used, so the tasks
        // run off the caller's thread.
        if (looper == null) {
            handlerThread = new HandlerThread(this.getClass().getName());
            handlerThread.start();
            looper = handlerThread.getLooper();
        }
        this.mHandler = new Handler(looper);
    }

    public static void startStat(Context context) {
        startStat(context, null);
    }

    /**
     * 初始化数据统计服务。
     *
     * @param context
     * @param looper
     */
    public static synchronized void startStat(Context context, Looper looper) {
        // Later calls are ignored, even with a different looper, until stopStat clears the
        // instance.
        if (instance == null) {
            instance = new StatService(context, looper);
        }
    }

    /**
     * 停止数据统计服务。
     *
     */
    public static synchronized void stopStat() {
        if (instance != null) {
            // Quitting the owned thread's looper discards its pending tasks, so no callbacks need
            // removing on this path.
            if (instance.handlerThread != null) {
                instance.handlerThread.quit();
                instance.handlerThread = null;
                instance.mHandler = null;
            } else {
                // values() is a live view, so the callbacks are removed before it is cleared.
                Collection<StatRunnables> collections = instance.registeredStats.values();
                for (StatRunnables runnables : collections) {
                    instance.mHandler.removeCallbacks(runnables.logFlushRunnable);
                    instance.mHandler.removeCallbacks(runnables.highPrioritySendRunnable);
                    instance.mHandler.removeCallbacks(runnables.lowPrioritySendRunnable);
                }
                instance.registeredStats.clear();
                instance.mHandler = null;
            }
            // A later startStat builds a fresh instance with an empty map.
            instance = null;
        }
    }

    /**
     * Called on the handler thread at the start of each task, under the class lock.
     */
    private static synchronized boolean isRegistered(AbstractStat stat) {
        return instance.registeredStats.containsKey(stat);
    }

    /**
     * Removing first leaves at most one pending post of the task, so rescheduling never makes it
     * run more often.
     */
    private static synchronized void rescheduleRunnable(Runnable runnable, long delayMillis) {
        instance.mHandler.removeCallbacks(runnable);
        instance.mHandler.postDelayed(runnable, delayMillis);
    }

    /**
     * 注册一个数据统计对象。
     *
     * @param stat 数据统计对象
     * @see AbstractStat
     */
    public static synchronized void registerStat(final AbstractStat stat) {
        // Null stats and repeat registrations are logged and ignored; startStat must already have
        // run, since instance is used without a check.
        if (stat == null) {
            logger.w("参数错误！");
            return;
        }
        if (instance.registeredStats.get(stat) != null) {
            logger.w("重复注册相同对象！");
            return;
        }


        // Flushes the stat and then reposts itself after the flush delay, as long as the stat is
        // still registered.
        StatRunnable logFlushRunnable = new StatRunnable() {
            @Override
            protected void runImpl() {
                if (isRegistered(stat)) {
                    stat.flush();
                    rescheduleRunnable(this, getFlushDelay(stat));
                }
            }
        };

        // Same pattern for high-priority sends, repeating at the high-priority delay.
        StatRunnable highPrioritySendRunnable = new StatRunnable() {
            @Override
            protected void runImpl() {
                if (isRegistered(stat)) {
                    stat.send(StatPriority.STAT_PRIORITY_HIGH);
                    rescheduleRunnable(this, getHighPriorityDelay(stat));
                }
            }
        };

        StatRunnable lowPrioritySendRunnable = new StatRunnable() {
            @Override
            protected void runImpl() {
                if (isRegistered(stat)) {
                    stat.send(StatPriority.STAT_PRIORITY_LOW);
                    rescheduleRunnable(this, getLowPriorityDelay(stat));
                }
            }
        };

        StatRunnables statRunnables = new StatRunnables(logFlushRunnable,
                highPrioritySendRunnable, lowPrioritySendRunnable);
        // The entry is stored before the first posts, so each task finds its stat registered when
        // it runs.
        instance.registeredStats.put(stat, statRunnables);

        // The first runs happen one full delay after registration, not immediately.
        instance.mHandler.postDelayed(logFlushRunnable, getFlushDelay(stat));
        instance.mHandler.postDelayed(highPrioritySendRunnable, getHighPriorityDelay(stat));
        instance.mHandler.postDelayed(lowPrioritySendRunnable, getLowPriorityDelay(stat));
    }

    private static int getFlushDelay(AbstractStat stat) {
        // Delays are in milliseconds with a floor: an interval of 5000 gives 10000, while 60000
        // stays 60000.
        return (stat != null) ? Math.max(stat.logFlushInterval(), 10000) : 10000;
    }

    private static int getHighPriorityDelay(AbstractStat stat) {
        // High-priority sends wait at least 30000 ms between runs.
        return (stat != null) ? Math.max(stat.highPrioritySendInterval(), 30000) : 30000;
    }

    private static int getLowPriorityDelay(AbstractStat stat) {
        // Low-priority sends wait at least 120000 ms between runs.
        return (stat != null) ? Math.max(stat.lowPrioritySendInterval(), 120000) : 120000;
    }

    /**
     * Throws IllegalArgumentException for a null or unregistered stat; the public callers catch it
     * and only log its message.
     */
    private static StatRunnables getRunnables(AbstractStat stat) throws IllegalArgumentException {
        StatRunnables statRunnables;
        if (stat == null) {
            throw new IllegalArgumentException("参数错误！");
        }
        statRunnables = instance.registeredStats.get(stat);
        if (statRunnables == null) {
            throw new IllegalArgumentException("找不到注册对象！");
        }
        return statRunnables;
    }

    /**
     * 取消注册一个数据统计对象。
     *
     */
    public static synchronized void unregisterStat(AbstractStat stat) {
        try {
            StatRunnables statRunnables = getRunnables(stat);

            // Removing the entry stops a running task from rescheduling itself and lets the same
            // stat be registered again.
            instance.registeredStats.remove(stat);
            // Dropping the queued posts leaves nothing of this stat pending on the handler.
            instance.mHandler.removeCallbacks(statRunnables.logFlushRunnable);
            instance.mHandler.removeCallbacks(statRunnables.highPrioritySendRunnable);
            instance.mHandler.removeCallbacks(statRunnables.lowPrioritySendRunnable);

        } catch (IllegalArgumentException exception) {
            logger.w(exception.getMessage());
        }
    }

    /**
     * 查询数据统计的特定过程是否正在进行。
     *
     * @param priority 数据统计特定过程的优先级
     * @param stat 数据统计对象
     * @return 如果执行返回true，否则false
     */
    public static synchronized boolean isRunningPriorityStat(int priority, AbstractStat stat) {
        // Reads the volatile flag the task sets itself; it is true only while that send is
        // executing on the handler thread, and any priority other than HIGH or LOW gives false.
        boolean flag = false;
        try {
            StatRunnables statRunnables = getRunnables(stat);

            if (priority == StatPriority.STAT_PRIORITY_HIGH) {
                flag = statRunnables.highPrioritySendRunnable.running;
            } else if (priority == StatPriority.STAT_PRIORITY_LOW) {
                flag = statRunnables.lowPrioritySendRunnable.running;
            }
        } catch (IllegalArgumentException exception) {
            logger.w(exception.getMessage());
        }
        return flag;
    }

    /**
     * 重置数据统计的特定优先级的计划，从现在起按发送间隔重新计时。
     *
     * @param priority 数据统计特定过程的优先级
     * @param stat 数据统计对象
     */
    public static synchronized void resetPriorityStat(int priority, AbstractStat stat) {
        // A send in progress is left alone, since it reposts itself when it finishes.
        if (isRunningPriorityStat(priority, stat)) {
            logger.w("正在执行！");
            return;
        }

        try {
            StatRunnables statRunnables = getRunnables(stat);

            if (priority == StatPriority.STAT_PRIORITY_HIGH) {
                // Restarts the countdown: the next send comes one full interval from now and
                // replaces any pending post.
                rescheduleRunnable(statRunnables.highPrioritySendRunnable, getHighPriorityDelay(stat));
            } else if (priority == StatPriority.STAT_PRIORITY_LOW) {
                rescheduleRunnable(statRunnables.lowPrioritySendRunnable, getLowPriorityDelay(stat));
            }
        } catch (IllegalArgumentException exception) {
            logger.w(exception.getMessage());
        }
    }


    /**
     * Wraps runImpl in a running flag that other threads read through isRunningPriorityStat.
     */
    abstract static class StatRunnable implements Runnable {
        volatile boolean running = false;

        @Override
        public void run() {
            running = true;// 执行时标记
            try {
                // Exceptions are logged and swallowed, so the handler's thread keeps going; if one
                // is thrown before the task reposts itself, that task is not posted again.
                runImpl();
            } catch (Exception error) {
                logger.w(error);
            } finally {
                // Cleared in finally so the flag never stays set after a failure.
                running = false;// 标记执行结束
            }
        }

        protected abstract void runImpl();
    }

    /**
     * Groups the three tasks of one stat so they can be found for removal and status checks.
     */
    static class StatRunnables {
        StatRunnable logFlushRunnable;
        StatRunnable highPrioritySendRunnable;
        StatRunnable lowPrioritySendRunnable;

        public StatRunnables(StatRunnable logFlushRunnable,
                             StatRunnable highPrioritySendRunnable,
                             StatRunnable lowPrioritySendRunnable) {
            super();
            this.logFlushRunnable = logFlushRunnable;
            this.highPrioritySendRunnable = highPrioritySendRunnable;
            this.lowPrioritySendRunnable = lowPrioritySendRunnable;
        }
    }
}
