/*
 * Runs one process-wide repeating heartbeat that calls a listener at a fixed interval through
 * TaskExecutor. start() reads the interval from the SDK config, raises it to at least one minute
 * and schedules beatRunnable, which fires the callback and then schedules itself again for as long
 * as started stays true. pause() and resume() only switch the callback off and on. stop() resets
 * all state, including the listener, so setListener must be called again before the next start()
 * for callbacks to resume.
 */
package cn.melbenex.sdk.d.heartbeat;

import cn.melbenex.library.log.NGLog;
import cn.melbenex.library.thread.TaskExecutor;
import cn.melbenex.sdk.core.XDataSdkImpl;
import cn.melbenex.sdk.d.helper.DeviceState;

import java.util.concurrent.ScheduledFuture;

@SuppressWarnings("all")
public class HeartBeat {
    public static final long MILLIS_PER_SECOND = 1000L;
    private static NGLog LOG = NGLog.createNGLog(HeartBeat.class.getName());
    private static final int MIN_INTERVAL_MS = 60 * 1000;
    /**
     * 2 × 60 × 1000 = 120000 ms; it is only used until start() replaces it with the configured
     * value.
     */
    private static final int DEFAULT_INTERVAL_MS =2 * 60 * 1000;

    private HeartBeat() {
        started = false;
        paused = false;
        listener = null;
        intervalMs = DEFAULT_INTERVAL_MS;
    }

    private boolean started;
    private boolean paused;
    private HeartBeatListener listener;
    private Integer intervalMs;
    /**
     * Holds the handle of the next scheduled run so that stop() can cancel it; every reschedule
     * overwrites it.
     */
    private ScheduledFuture<?> pending;
    public void setListener(HeartBeatListener listener){
        this.listener = listener;
    }

    /**
     * Pausing skips only the callback; the loop keeps rescheduling. stop() cancels the run that is
     * scheduled next.
     */
    private final Runnable beatRunnable = new Runnable() {
        @Override
        public void run() {
            if (!paused){
                beat();
            }
            if (started) {
                // Reschedules only after the beat has run, so the gap between callbacks is
                // intervalMs plus however long beat() took.
                pending = TaskExecutor.scheduleTask(intervalMs, beatRunnable);
            }
        }
    };

    public static HeartBeat getInstance() {
        return (InstanceHolder.instance);
    }

    /**
     * The holder class is initialised on the first getInstance() call, and the JVM makes that
     * one-time initialisation thread-safe.
     */
    private static class InstanceHolder {
        static HeartBeat instance = new HeartBeat();
    }

    private void beat() {
        // While the screen is locked the beat is skipped completely, including the log line; the
        // loop still reschedules in run().
        if (DeviceState.isScreenLocked()) {
            return;
        }
        if (started && listener != null){
            listener.onHeartBeat();
        }
        LOG.d("HeartBeat 心跳");
    }

    public void start() {
        if (started) {
            return;
        }

        started = true;
        // heartTime is treated as milliseconds; for example, a configured 30000 fails the check
        // below and is raised to 60000.
        intervalMs = XDataSdkImpl.getInstance().getConfig().heartTime;
        if (intervalMs < MIN_INTERVAL_MS) {
            intervalMs = MIN_INTERVAL_MS;
        }
        pending = TaskExecutor.scheduleTask(intervalMs, beatRunnable);
        // Integer divided by the long constant gives whole seconds, so 90000 ms is logged as 90s.
        LOG.d("HeartBeat 启动心跳,间隔:" + intervalMs / MILLIS_PER_SECOND + "s");
    }

    public boolean isRunning() {
        return started;
    }

    public void pause(){
        paused = true;
    }

    public void resume(){
        paused = false;
    }

    /**
     * Cancels the run already scheduled, so a start() soon after leaves one loop running.
     */
    public void stop() {
        LOG.d("HeartBeat 停止心跳");
        started = false;
        paused = false;
        // Because the listener is dropped here, a later start() beats without any callback until
        // setListener is called again.
        listener = null;
        if (pending != null) {
            pending.cancel(false);
        }
    }
}
