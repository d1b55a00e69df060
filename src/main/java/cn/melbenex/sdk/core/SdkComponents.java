/*
 * Container that builds one environment, game, channel and account info object each, all created
 * eagerly in the constructor. getInstance returns a static container created when the class is
 * loaded.
 */
package cn.melbenex.sdk.core;

import cn.melbenex.sdk.d.stats.AccountInfo;
import cn.melbenex.sdk.d.stats.ChannelInfo;
import cn.melbenex.sdk.d.stats.EnvironmentInfo;
import cn.melbenex.sdk.d.stats.GameInfo;

/**
 * SDK信息模块的单例容器.
 */

public class SdkComponents {

    /**
     * Created during class initialization. The public constructor still allows other containers,
     * each with its own modules.
     */
    private static SdkComponents INSTANCE = new SdkComponents();

    private EnvironmentInfo environmentInfo = null;
    private GameInfo gameInfo = null;
    private ChannelInfo channelInfo = null;
    private AccountInfo accountInfo = null;

    /**
     * Each info module is created once per container.
     */
    public SdkComponents() {
        this.environmentInfo = new EnvironmentInfo();
        this.gameInfo = new GameInfo();
        this.channelInfo = new ChannelInfo();
        this.accountInfo = new AccountInfo();
    }

    public static SdkComponents getInstance() {
        return INSTANCE;
    }

    public EnvironmentInfo getEnvironmentInfo() {
        return environmentInfo;
    }

    public GameInfo getGameInfo() {
        return gameInfo;
    }

    public ChannelInfo getChannelInfo() {
        return channelInfo;
    }

    public AccountInfo getAccountInfo() {
        return accountInfo;
    }


}
