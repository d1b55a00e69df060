/*
 * Fills the info modules from the init parameters through a single shared instance. init sets
 * environment and game info once, then runs update, which refreshes channel, account and role;
 * calling update alone later leaves the first two as they were.
 */
package cn.melbenex.sdk.utils;

import android.content.Context;

import cn.melbenex.sdk.d.stats.AccountInfo;
import cn.melbenex.sdk.d.stats.ChannelInfo;
import cn.melbenex.sdk.d.stats.EnvironmentInfo;
import cn.melbenex.sdk.d.stats.GameInfo;
import cn.melbenex.sdk.d.stats.RoleInfo;
import cn.melbenex.sdk.export.AgaConfig;
import cn.melbenex.sdk.export.InitParam;

/**
 * Fills the info modules the events carry from the init parameters.
 */
public class SdkInitializer {
    private static final SdkInitializer INSTANCE = new SdkInitializer();

    public static SdkInitializer getInstance() {
        return INSTANCE;
    }

    public void init(Context context, InitParam param, AgaConfig config) {
        EnvironmentInfo.init(context, param, config);
        GameInfo.init(context, param);
        // Reusing update keeps the first fill and later refreshes of channel, account and role
        // identical.
        update(context, param, config);
    }

    /**
     * What onUpdate may change: channel, account and role.
     */
    public void update(Context context, InitParam param, AgaConfig config) {
        ChannelInfo.init(context, param);
        AccountInfo.init(context, param);
        RoleInfo.init(context, param);
    }
}
