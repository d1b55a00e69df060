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
     * Created eagerly when the class loads. The constructor is public, so other instances with
     * their own components can still exist.
     */
    private static SdkComponents INSTANCE = new SdkComponents();

    private EnvironmentInfo eventComponent = null;
    private GameInfo stateComponent = null;
    private ChannelInfo storageComponent = null;
    private AccountInfo uploadComponent = null;

    /**
     * Each info module is created once per container. The getter names do not match the types they
     * return.
     */
    public SdkComponents() {
        this.eventComponent = new EnvironmentInfo();
        this.stateComponent = new GameInfo();
        this.storageComponent = new ChannelInfo();
        this.uploadComponent = new AccountInfo();
    }

    public static SdkComponents getInstance() {
        return INSTANCE;
    }

    public EnvironmentInfo getEventComponent() {
        return eventComponent;
    }

    public GameInfo getStateComponent() {
        return stateComponent;
    }

    public ChannelInfo getStorageComponent() {
        return storageComponent;
    }

    public AccountInfo getUploadComponent() {
        return uploadComponent;
    }


}
