/*
 * Queries device state from Android system services through the shared application context. One
 * method checks whether this package owns the top running task. The other reports whether the
 * keyguard is restricting input, which HeartBeat uses to skip beats while the screen is locked.
 */
package cn.melbenex.sdk.d.helper;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;

import cn.melbenex.library.log.NGLog;
import cn.melbenex.sdk.utils.AppContext;

import java.util.List;

public class DeviceState {
    private static NGLog LOG = NGLog.createNGLog(DeviceState.class.getName());

    /**
     * Checks whether the top running task's base activity belongs to this package.
     */
    @Deprecated
    public static boolean isAppForeground() {
        boolean isAppRunning = false;
        String currentPackageName = AppContext.getContext().getPackageName();
        ActivityManager am = (ActivityManager) AppContext.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for at most one task, the most recent, so the loop below checks a single entry at
        // most.
        List<ActivityManager.RunningTaskInfo> task = am.getRunningTasks(1);
        if (task != null && task.size() > 0) {
            for (ActivityManager.RunningTaskInfo info : task) {
                if (info.baseActivity.getPackageName().equals(currentPackageName)) {
                    isAppRunning = true;
                    break;
                }
            }
        }
        return isAppRunning;
    }

    public static boolean isScreenLocked() {
        KeyguardManager mKeyguardManager = (KeyguardManager) AppContext.getContext().getSystemService(Context.KEYGUARD_SERVICE);
        // True while the keyguard is showing and restricting input.
        return mKeyguardManager.inKeyguardRestrictedInputMode();
    }
}
