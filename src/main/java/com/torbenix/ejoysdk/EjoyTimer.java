/*
 * Schedules one-shot delayed callbacks into Lua: each call reads an interval in seconds and, after
 * that delay, answers the given callback id with an empty JSON object through LuaCall.
 */
package com.torbenix.ejoysdk;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class EjoyTimer {

    /**
     * Created on first use and shared by every call; its single thread runs the pending tasks in
     * order of due time.
     */
    private static Timer timer;

    public static void once(final int cbid, JSONObject params, byte[] buf) {
        int intervalInt;
        try {
            intervalInt = params.getInt("interval");
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // Converts seconds to milliseconds, so 5 becomes 5000.
        long interval = intervalInt * 1000L;

        if (timer == null) {
            timer = new Timer();
        }

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    LuaCall.onAsyncCallResponse(cbid, new JSONObject(), null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, interval);
    }
}
