/*
 * Defines the event key strings the SDK reports. Each begins with "sdk.", so
 * AgaConfig.isEventPrefixValid accepts them through its built-in prefixes, and the three role keys
 * share MSG_ROLE_PREFIX as their start.
 */
package cn.melbenex.sdk.export;

public class EventKeys {
    /**
     * 核心事件：安装sdk
     */
    public static final String EVENT_SDK_INSTALL = "sdk.install";
    /**
     * 核心事件 sdk 启动成功
     */
    public static final String EVENT_SDK_START_UP_SUCCESS = "sdk.startup.success";

    /**
     * 核心事件 sdk startup
     */
    public static final String EVENT_SDK_START_UP = "sdk.startup";

    //用户上线事件
    public static final String EVENT_USER_ONLINE = "sdk.user.online";

    //用户创建事件
    public static final String EVENT_USER_CREATE = "sdk.user.create";

    //角色创建事件
    public static final String EVENT_ROLE_CREATE = "sdk.role.create";

    public static final String EVENT_ROLE_ON_LINE = "sdk.role.online";

    //角色等级提升事件
    public static final String EVENT_ROLE_LEVEL_UP = "sdk.role.level.up";


    //角色事件前缀
    public static final String MSG_ROLE_PREFIX  = "sdk.role";
}
