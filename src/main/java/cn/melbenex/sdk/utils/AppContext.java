/*
 * Holds the application context in a static field set by init; every getter and helper reads that
 * field, so init must run first or they return null or throw.
 */
package cn.melbenex.sdk.utils;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/**
 * The application context the SDK was started with, kept for the helpers that have none.
 */
public class AppContext {
    private static Context context;

    public static void init(Context ctx) {
        // Storing the application context rather than ctx keeps an activity from being held past
        // its life.
        context = ctx.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    public static Context getApplicationContext() {
        return context;
    }

    public static ActivityManager getActivityManager() {
        return (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    public static void registerReceiver(BroadcastReceiver receiver, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        context.registerReceiver(receiver, filter);
    }
}
