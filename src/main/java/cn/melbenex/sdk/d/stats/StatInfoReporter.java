/*
 * Sends an internal status error as a "commit_event" stat item, with the caller's tag as key and
 * the message as value, when uploading of internal events is enabled.
 */
package cn.melbenex.sdk.d.stats;

import android.text.TextUtils;

import cn.melbenex.sdk.core.XDataSdkImpl;
import cn.melbenex.sdk.stat.StatManager;

/**
 * aga code log
 */

public class StatInfoReporter {

    /**
     * @param helper tag
     * @param error errorInfo
     */
    public static void reportStatInfo(String helper, String error){
        // Calls with an empty tag or message are dropped without sending anything.
        if(TextUtils.isEmpty(helper) || TextUtils.isEmpty(error)) return;
        // Nothing is sent unless the SDK config turns on upload of internal events.
        if(!XDataSdkImpl.getInstance().getConfig().uploadInternalEvents) return;
        StatManager.newStatItem("commit_event").add("event", "sdk.error.statinfo").add(helper, error).commit();
    }
}
