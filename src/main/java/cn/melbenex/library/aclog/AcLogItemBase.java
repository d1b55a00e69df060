package cn.melbenex.library.aclog;

/**
 * One log entry of an AcLog: committed into its cache for the batched send of its priority, or
 * uploaded at once.
 */
public abstract class AcLogItemBase {

    protected final AcLog acLog;
    /**
     * Every entry starts at high priority. The cache groups lines by this value.
     */
    protected int priority = StatPriority.STAT_PRIORITY_HIGH;

    protected AcLogItemBase(AcLog acLog) {
        this.acLog = acLog;
    }

    /**
     * The line that is stored and reported for this entry.
     */
    protected abstract String buildUploadContent();

    public void commit() {
        // With DefaultAcLogCache the content is built during this call, so adds made after commit
        // do not reach the stored line.
        acLog.getAcLogCache().addCache(this);
    }

    /**
     * Reports the entry now.
     */
    public void upload() {
        // This skips the cache and the store. Both results are ignored, so a failed report is not
        // retried.
        acLog.getAcLogReport().upload(buildUploadContent(), new IAcLogReportListener() {
            @Override
            public void onUploadSuccess() {
            }

            @Override
            public void onUploadFailed(Exception error) {
            }
        });
    }
}
