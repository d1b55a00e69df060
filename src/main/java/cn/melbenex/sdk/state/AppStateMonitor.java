/*
 * Tracks whether the host app is in the foreground, in the background or sent home, and reports
 * changes to one StateChangeListener. start registers receivers for the home-key, screen-off and
 * user-present broadcasts and schedules a poll of process importance about once a second. The poll
 * posts state changes to the main thread, while the receivers update the state directly.
 * updateState records the prior state, which a user-present broadcast restores after screen-off.
 * stop undoes all of this on the main thread and resets the state to -1, so the next start
 * recomputes it.
 */
package cn.melbenex.sdk.state;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import cn.melbenex.library.log.NGLog;
import cn.melbenex.library.thread.TaskExecutor;
import cn.melbenex.sdk.d.helper.CollectionUtils;
import cn.melbenex.sdk.d.helper.MainThread;
import cn.melbenex.sdk.utils.AppContext;

import java.util.List;

public class AppStateMonitor {
    public static final int STATE_FOREGROUND = 0;
    public static final int STATE_BACKGROUND = 1;
    public static final int STATE_HOME = 2;

    private static final String TAG = "ForeBackgroundState";

    private static final long CHECK_INTERVAL_MS = 1 * 1000;
    private static final NGLog LOG = NGLog.createNGLog(AppStateMonitor.class.getName());
    private static final int MY_PID = android.os.Process.myPid();

    /**
     * -1 means not started; otherwise the value is one of the STATE_ constants. previousState
     * stays -1 until the first real change.
     */
    private int state = -1;
    private int previousState = -1;
    private HomeKeyReceiver homeKeyReceiver;
    private ScreenReceiver screenReceiver;
    private StateChangeListener listener = null;
    /**
     * Read by the poll task in each scheduled run and cleared by stop through a main-thread post,
     * so the field is volatile.
     */
    private volatile Runnable pollTask;

    private AppStateMonitor() {
    }

    private static class SingletonHolder {
        private static AppStateMonitor INSTANCE = new AppStateMonitor();
    }

    public static AppStateMonitor getInstance() {
        return SingletonHolder.INSTANCE;
    }


    /**
     * Asks for the single most recent task and returns its top activity; an empty list, a null
     * task or any Throwable (logged as a warning) gives null.
     */
    public static ComponentName getTopActivity() {
        ComponentName cName = null;
        try {
            List<ActivityManager.RunningTaskInfo> list = AppContext.getActivityManager().getRunningTasks(1);
            if (!CollectionUtils.isEmpty(list)) {
                ActivityManager.RunningTaskInfo runningTask = list.get(0);
                if (runningTask != null) {
                    cName = runningTask.topActivity;
                }
            }
        } catch (Throwable t) {
            LOG.w(t);
        }
        return cName;
    }

    /**
     * Before Lollipop, compares the top activity's package with this app's package. From Lollipop
     * on, scans the running processes for this pid and returns true only when its importance is
     * IMPORTANCE_FOREGROUND or 150; no matching process, or an empty list, gives false.
     */
    public static boolean isAppInForeground() {
        boolean result = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ComponentName componentName = getTopActivity();
            if (componentName != null) {
                String currentPackageName = AppContext.getContext().getPackageName();
                result = componentName.getPackageName().equals(currentPackageName);
            }
        } else {
            ActivityManager activityManager = AppContext.getActivityManager();
            List<ActivityManager.RunningAppProcessInfo> infos = activityManager.getRunningAppProcesses();
            if (!CollectionUtils.isEmpty(infos)) {
                for (ActivityManager.RunningAppProcessInfo info : infos) {
                    if (info.pid == MY_PID) {
                        switch (info.importance) {
                            case ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND:
                            case 150:
                                // 在前台运行
                                result = true;
                                return result;
                            default:
                                break;
                        }
                    }
                }
            }
        }
        return result;
    }

    public void start() {
        // Only the first start after construction or stop picks the initial state, and it is
        // STATE_HOME rather than STATE_BACKGROUND when the app is not in front.
        if (state == -1) {
            state = isAppInForeground() ? STATE_FOREGROUND : STATE_HOME;
        }

        // These null checks mean repeated start calls register each receiver and schedule the poll
        // only once.
        if (homeKeyReceiver == null) {
            homeKeyReceiver = new HomeKeyReceiver();
            AppContext.registerReceiver(homeKeyReceiver, Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        }

        if (screenReceiver == null) {
            screenReceiver = new ScreenReceiver();
            AppContext.registerReceiver(screenReceiver, Intent.ACTION_SCREEN_OFF, Intent.ACTION_USER_PRESENT);
        }

        if (pollTask == null) {
            pollTask = new Runnable() {
                @Override
                public void run() {
                    // A loop that stop() has cleared ends here.
                    if (pollTask != this) {
                        return;
                    }
                    boolean currentForeground = isAppInForeground();

                    // Not being in front leads to STATE_BACKGROUND only from STATE_FOREGROUND, so
                    // a HOME state set by a receiver is kept until the app returns to the front.
                    if (currentForeground) {
                        dispatchState(STATE_FOREGROUND);
                    } else {
                        if (state == STATE_FOREGROUND) {
                            dispatchState(STATE_BACKGROUND);
                        }
                    }

                    // Re-arms itself, so the check runs about once a second until stop().
                    TaskExecutor.scheduleTask(CHECK_INTERVAL_MS, this);
                }
            };
            TaskExecutor.scheduleTask(CHECK_INTERVAL_MS, pollTask);
        }
    }

    public void stop() {
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                if (homeKeyReceiver != null) {
                    AppContext.getContext().unregisterReceiver(homeKeyReceiver);
                    homeKeyReceiver = null;
                }

                if (screenReceiver != null) {
                    AppContext.getContext().unregisterReceiver(screenReceiver);
                    screenReceiver = null;
                }

                // Clearing pollTask ends the poll loop at its next run, and a later start()
                // schedules a new one. The shared TaskExecutor is shut down with the SDK.
                pollTask = null;
                TaskExecutor.shutdown();

                // Resetting to -1 lets the next start decide the initial state again.
                previousState = state = -1;

                if (listener != null) {
                    listener = null;
                }
            }
        });
    }

    public void setListener(StateChangeListener listener) {
        this.listener = listener;
    }

    public int getState() {
        return state;
    }

    public int getPreviousState() {
        return previousState;
    }

    /**
     * Posts to the main thread, so poll results change the state on the same thread where stop
     * runs.
     */
    private void dispatchState(final int newState) {
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                updateState(newState);
            }
        });
    }

    /**
     * Repeated values are ignored, so the listener hears only real transitions; e.g. FOREGROUND
     * followed by screen-off gives state HOME with previous FOREGROUND.
     */
    private void updateState(final int newState) {
        if (state != newState) {
            previousState = state;
            state = newState;

            if (listener != null) {
                listener.onStateChanged(newState);
            }
        }
    }

    private class HomeKeyReceiver extends BroadcastReceiver {
        static final String REASON_EXTRA = "reason";
        static final String HOME_KEY_REASON = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                String reason = intent.getStringExtra(REASON_EXTRA);

                // Only FOREGROUND or BACKGROUND move to HOME; when the state is -1 or already
                // HOME, nothing happens.
                if (reason != null && HOME_KEY_REASON.equals(reason)) {
                    switch (state) {
                        case STATE_FOREGROUND:
                        case STATE_BACKGROUND:
                            updateState(STATE_HOME);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private class ScreenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                // Screen-off moves to HOME from any state. A following user-present then passes
                // the saved previous state to updateState, e.g. HOME back to FOREGROUND, which in
                // turn records HOME as previous.
                updateState(STATE_HOME);
            } else if (Intent.ACTION_USER_PRESENT.equals(action) && previousState != -1) {
                // restore the state, if there is one to go back to
                updateState(getPreviousState());
            }
        }
    }
}
