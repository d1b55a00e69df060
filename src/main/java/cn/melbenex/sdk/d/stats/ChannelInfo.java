/*
 * Holds the channel and sub-channel ids in static fields, which init sets from an InitParam and
 * toJson writes under the keys "ch" and "subCh".
 */
package cn.melbenex.sdk.d.stats;

import android.content.Context;
import android.text.TextUtils;

import cn.melbenex.sdk.export.InitParam;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelInfo {
    public static final String KEY_CHANNEL = "ch";
    public static final String KEY_SUB_CHANNEL = "subCh";

    private static String channelId = "";
    private static String subChannelId = "";

    public static String getChannelId() {
        return channelId;
    }

    public static String getSubChannelId() {
        return subChannelId;
    }

    /**
     * A null context or null param is reported and changes nothing; an empty id in param keeps the
     * earlier value, so init cannot clear a channel once set.
     */
    public static void init(Context context, InitParam param) {
        if (context == null) {
            StatInfoReporter.reportStatInfo("ChannelInfo", "context is null");
    	} else if (param == null) {
            StatInfoReporter.reportStatInfo("ChannelInfo", "InitParam is null");
    	} else {
	        if (!TextUtils.isEmpty(param.channelId)) {
	            channelId = param.channelId;
			}
	        if (!TextUtils.isEmpty(param.subChannelId)) {
	            subChannelId = param.subChannelId;
	        }
    	}
    }

    /**
     * If put throws JSONException, the object comes back partly filled.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(KEY_CHANNEL, channelId);
            jsonObject.put(KEY_SUB_CHANNEL, subChannelId);
        } catch (JSONException e) {
        }
        return jsonObject;
    }
}
