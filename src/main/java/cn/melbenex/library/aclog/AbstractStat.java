package cn.melbenex.library.aclog;

/**
 * What StatService schedules: flush every logFlushInterval, send(priority) every send interval
 * (milliseconds). Registered by identity.
 */
public abstract class AbstractStat {

    public abstract void flush();

    /**
     * Sends the stored logs of one priority; called at that priority's send interval.
     */
    public abstract void send(int priority);

    public abstract int logFlushInterval();

    public abstract int highPrioritySendInterval();

    public abstract int lowPrioritySendInterval();
}
