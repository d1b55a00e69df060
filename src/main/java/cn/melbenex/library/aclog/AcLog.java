package cn.melbenex.library.aclog;

import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Joins the cache, the store, the report and the appender of one log pipeline: committed items
 * are flushed into the store, and sent from it by priority.
 */
public class AcLog {

    private final IAcLogCache acLogCache;
    private final IAcLogPersist acLogPersist;
    private final IAcLogReport acLogReport;
    private final IAcLogAppender acLogAppender;
    private Executor uploadAsyncExecutor;
    /**
     * Seven days: 7 * 24 * 3600 * 1000 = 604,800,000 ms. The last factor is long, so the product
     * is computed as long.
     */
    private long logExpiredTimeMillis = 7 * 24 * 3600 * 1000L;
    /**
     * Row cap that limitSize applies after each persist.
     */
    private int persistLogLimitCount = 10000;
    /**
     * Most rows one upload call fetches and reports.
     */
    private int uploadLogOnceLimitCount = 50;
    private long acGroupId;

    public AcLog(IAcLogCache acLogCache, IAcLogPersist acLogPersist, IAcLogReport acLogReport,
                 IAcLogAppender acLogAppender) {
        this.acLogCache = acLogCache;
        this.acLogPersist = acLogPersist;
        this.acLogReport = acLogReport;
        this.acLogAppender = acLogAppender;
    }

    /**
     * Writes the cache into the store, then trims the store to the row limit.
     */
    public void triggerPersist() {
        // Flush runs first so that the trim also counts the rows just written.
        acLogCache.flush();
        acLogPersist.limitSize(persistLogLimitCount);
    }

    /**
     * Deletes the rows older than the expiry age.
     */
    public void triggerRemoveExpires() {
        // The cutoff is now minus the expiry age. With the default, that is rows stored more than
        // seven days ago.
        acLogPersist.remove(System.currentTimeMillis() - logExpiredTimeMillis);
    }

    /**
     * Reports up to the once-limit of stored rows of this priority, up to now included; they are
     * deleted when the report says they were sent, and kept when it fails.
     */
    public void upload(int priority) {
        final Map<Integer, String> rows = acLogPersist.fetch(System.currentTimeMillis() + 1, priority,
                uploadLogOnceLimitCount);
        // Nothing stored for this priority, so the report is not called.
        if (rows.isEmpty()) {
            return;
        }
        acLogReport.upload(rows.values(), new IAcLogReportListener() {
            @Override
            public void onUploadSuccess() {
                // Only the keys fetched for this batch are removed. Rows stored while the report
                // ran stay for the next upload.
                acLogPersist.remove(rows.keySet());
            }

            // The rows stay in the store, so a later upload fetches them again.
            @Override
            public void onUploadFailed(Exception error) {
            }
        });
    }

    /**
     * The executor must be set through setUploadAsyncExecutor before this is called.
     */
    public void uploadAsync(final int priority) {
        uploadAsyncExecutor.execute(new Runnable() {
            @Override
            public void run() {
                upload(priority);
            }
        });
    }

    public void setUploadAsyncExecutor(Executor uploadAsyncExecutor) {
        this.uploadAsyncExecutor = uploadAsyncExecutor;
    }

    public void setLogExpiredTimeMillis(long logExpiredTimeMillis) {
        this.logExpiredTimeMillis = logExpiredTimeMillis;
    }

    public void setPersistLogLimitCount(int persistLogLimitCount) {
        this.persistLogLimitCount = persistLogLimitCount;
    }

    public void setUploadLogOnceLimitCount(int uploadLogOnceLimitCount) {
        this.uploadLogOnceLimitCount = uploadLogOnceLimitCount;
    }

    public void setAcGroupId(long acGroupId) {
        this.acGroupId = acGroupId;
    }

    public long getAcGroupId() {
        return acGroupId;
    }

    public IAcLogCache getAcLogCache() {
        return acLogCache;
    }

    public IAcLogPersist getAcLogPersist() {
        return acLogPersist;
    }

    public IAcLogReport getAcLogReport() {
        return acLogReport;
    }

    public IAcLogAppender getAcLogAppender() {
        return acLogAppender;
    }
}
