/*
 * Static facade over a single AcLog that stores stat records in a local database, caches them, and
 * uploads them through AcLogReporter using the global thread pool. init builds it once; stopStat
 * closes the store and clears it. While no AcLog exists, the delegating methods do nothing and the
 * getters return null or -1, but newStatItem throws. startStat registers callbacks with
 * StatService that flush every 10 seconds and send high- and low-priority logs at separate
 * intervals.
 */
package cn.melbenex.sdk.stat;

import android.content.Context;

import cn.melbenex.library.aclog.AbstractStat;
import cn.melbenex.library.aclog.AcLog;
import cn.melbenex.library.aclog.DefaultAcLogCache;
import cn.melbenex.library.aclog.DefaultAcLogDao;
import cn.melbenex.library.aclog.IAcLogAppender;
import cn.melbenex.library.aclog.IAcLogCache;
import cn.melbenex.library.aclog.IAcLogPersist;
import cn.melbenex.library.aclog.IAcLogReport;
import cn.melbenex.library.aclog.StatService;
import cn.melbenex.library.log.NGLog;
import cn.melbenex.library.thread.threadpool.NGThreadPoolFactory;
import cn.melbenex.sdk.d.stats.RequestStats;

import java.util.concurrent.ExecutorService;

/**
 * <pre>
 *     @desc : 统计管理类
 * </pre>
 */
public class StatManager {

    private static final String TAG = "XDataLog";
    private static NGLog LOG = NGLog.createNGLog(StatManager.class.getName());

    public static final int ONE_SECOND_MS = 1000;
    public static final int ONE_MINUTE_MS = 60 * ONE_SECOND_MS;
    public static final int ONE_HOUR_MS = 60 * ONE_MINUTE_MS;
    public static final int ONE_DAY_MS = 24 * ONE_HOUR_MS;
    /**
     * The largest constant, 7 * 86,400,000 = 604,800,000 ms, still fits in an int.
     */
    public static final int ONE_WEEK_MS = 7 * ONE_DAY_MS;

    /**
     * Null before init and after stopStat; every method checks it before delegating.
     */
    private static AcLog acLog = null;
    /**
     * 优先级高的日志发送间隔，单位：毫秒ms
     * 目前设置为：30S
     */
    private static int highPrioritySendInterval = 30 * ONE_SECOND_MS;

    /**
     * Synchronized so concurrent calls build only one AcLog; later calls change nothing until
     * stopStat clears acLog.
     */
    public synchronized static void init(final Context context) {
        if (null == acLog) {
            IAcLogPersist acLogPersist = new DefaultAcLogDao(context, "agalog_stat.db", "");
            IAcLogReport logReport = new AcLogReporter(context);
            // The count is taken before expiry cleanup, so the background task can measure how
            // many records the cleanup removed.
            final int totalRecord = acLogPersist.getCount();
            acLog = new AcLog(new DefaultAcLogCache(acLogPersist), acLogPersist, logReport, new EmptyAcLogAppender(context));
            ExecutorService threadPool = NGThreadPoolFactory.getGlobalThreadPool();
            acLog.setUploadAsyncExecutor(threadPool);

            // Expiry cleanup runs on the global pool, and is skipped once stopStat has closed the
            // store. discard is clamped to 0 because new records may be saved in the meantime,
            // which would make the difference negative.
            final AcLog started = acLog;
            threadPool.execute(new Runnable() {
                @Override
                public void run() {
                    // Comparing against the captured instance also stops a task queued by an
                    // earlier init from acting on a newer AcLog.
                    if (acLog != started) {
                        return;
                    }
                    started.triggerRemoveExpires();
                    // Example: 120 records at init and 100 after cleanup give a discard of 20, and
                    // 120 is recorded as the stored count.
                    int discard = totalRecord - acLogPersist.getCount();
                    if (discard <= 0) {
                        discard = 0;
                    }
                    RequestStats.getInstance().addDiscard(discard);
                    RequestStats.getInstance().addStoreRecord(totalRecord);
                }
            });

        }
    }

    public static boolean isInitialized() {
        return acLog != null;
    }

    /**
     * This does not call init; without an AcLog, the registered flush and send callbacks do
     * nothing because persist and upload check for null.
     */
    public static void startStat(Context context) {
        StatService.startStat(context);

        StatService.registerStat(new AbstractStat() {

            @Override
            public void flush() {
                StatManager.persist();
            }

            @Override
            public void send(int priority) {
                StatManager.upload(priority);
            }

            @Override
            public int logFlushInterval() {
                // Pending logs are flushed every 10 s, and low-priority logs are sent every 2
                // minutes (120,000 ms).
                return 10 * ONE_SECOND_MS;
            }

            @Override
            public int highPrioritySendInterval() {
                return StatManager.highPrioritySendInterval;
            }

            @Override
            public int lowPrioritySendInterval() {
                return 2 * ONE_MINUTE_MS;
            }

        });
    }

    public static void stopStat() {
        StatService.stopStat();
        if (acLog != null) {
            acLog.getAcLogPersist().close();
            acLog = null;
        }
    }

    /**
     * AssertionError is an Error, not an Exception, so callers that catch Exception do not catch
     * it.
     */
    public static StatItem newStatItem(String action) {
        if (acLog == null) {
            LOG.w(TAG, "newAcLogItem fail, sAcLog is null.");
            throw new AssertionError("newAcLogItem fail, sAcLog is null.");
        }
        return StatItem.create(acLog, action);
    }

    public static void persist() {
        if (acLog != null) {
            acLog.triggerPersist();
        }
    }

    /**
     * This relies on the executor that init passes to setUploadAsyncExecutor.
     */
    public static void uploadAsync(int priority) {
        if (acLog != null) {
            acLog.uploadAsync(priority);
        }
    }

    /**
     * The registered send callback uses this method, not uploadAsync.
     */
    public static void upload(int priority) {
        if (acLog != null) {
            acLog.upload(priority);
        }
    }

    public static void setAcGroupId(long acGroupId) {
        if (acLog != null) {
            acLog.setAcGroupId(acGroupId);
        }
    }

    public static long getAcGroupId() {
        // -1 means that no AcLog exists.
        return acLog != null ? acLog.getAcGroupId() : -1;
    }

    public static IAcLogCache getAcLogCache() {
        return acLog != null ? acLog.getAcLogCache() : null;
    }

    public static IAcLogPersist getAcLogPersist() {
        return acLog != null ? acLog.getAcLogPersist() : null;
    }

    public static IAcLogReport getAcLogReport() {
        return acLog != null ? acLog.getAcLogReport() : null;
    }

    public static IAcLogAppender getAcLogAppender() {
        return acLog != null ? acLog.getAcLogAppender() : null;
    }

    public static void setLogExpiredTimeMillis(long logExpiredTimeMillis) {
        if (acLog != null) {
            acLog.setLogExpiredTimeMillis(logExpiredTimeMillis);
        }
    }

    public static void setPersistLogLimitCount(int persistLogLimitCount) {
        if (acLog != null) {
            acLog.setPersistLogLimitCount(persistLogLimitCount);
        }
    }

    public static void setUploadLogOnceLimitCount(int uploadLogOnceLimitCount) {
        if (acLog != null) {
            acLog.setUploadLogOnceLimitCount(uploadLogOnceLimitCount);
        }
    }

    /**
     * 设置优先级高的日志发送间隔
     * @param sHighPrioritySendInterval 单位：毫秒(ms)
     */
    public static void setHighPrioritySendInterval(int sHighPrioritySendInterval) {
        // The new value is kept only while an AcLog exists; before init or after stopStat the call
        // is ignored and the previous value, 30 s by default, stays in force.
        if (acLog != null) {
            StatManager.highPrioritySendInterval = sHighPrioritySendInterval;
        }
    }

}
