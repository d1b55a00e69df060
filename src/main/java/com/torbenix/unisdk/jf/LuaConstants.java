/*
 * String keys that the adapter reads from JSON. ConfigKey covers the plugin config and the engine
 * setup payload. ParamKey covers an event commit, and RoleKey covers role and account updates.
 * Because every key is read through the opt... getters, an absent key yields the caller's fallback
 * rather than an error.
 */
package com.torbenix.unisdk.jf;

public interface LuaConstants {

    /**
     * GAME_ID, APP_ID and SRC are read from the plugin config in init. The rest are read from the
     * setup cast payload. GAME_ID is read in both places, and CHANNEL_ID and SUB_CHANNEL are also
     * read by the role update cast.
     */
    interface ConfigKey {
        // 上报地址
        String API_SERVER = "api_server";
        // jf分配的游戏类型ID
        String GAME_ID = "game_id";
        // SDK 产品ID --> Ejoy appId
        String APP_ID = "app_id";
        // SDK集成渠道  --> Ejoy bizSrc
        String SRC = "src";
        // 媒体投放渠道
        String CHANNEL_ID = "channel_id";
        // 子渠道ID
        String SUB_CHANNEL = "sub_channel_id";

        // 证书名称
        String CERT_NAME = "cert_name";
        // 证书内容 base64 格式
        String CERT_BASE64 = "cert_base64";
        // 是否是debug模式
        String DEBUGGABLE = "debuggable";
        // 心跳间隔
        String HEART_TIME = "heart_time";
        // 最大存储空间
        String MAX_STORE_SIZE = "max_store_size";
        // 一次最大上传数量
        String MAX_UPLOAD_COUNT = "max_upload_count";
        // 重试次数
        String RETRY_COUNT = "retry_count";
        // 上传时间间隔
        String UPLOAD_TIME = "upload_time";
        // 过期天数
        String EXPIRE_DAY = "expire_day";
        // 白名单
        String WHITE_PRIVACY_FIELDS = "white_privacy_fields";
        /**
         * Read as a JSON array; each entry is converted with optString before it reaches the
         * config builder.
         */
        String WHITE_EVENT_PREFIX_ARR = "white_event_prefix_arr";
        //是否开始系统埋点
        String UPLOAD_INTERNAL_EVENTS_ENABLE = "upload_internal_events_enable";

    }

    /**
     * An event commit needs a non-empty event_name; params is optional and defaults to an empty
     * object.
     */
    interface ParamKey {
        String EVENT_NAME = "event_name";
        String PARAMS = "params";
    }

    // 角色信息相关 字段
    interface RoleKey {
        // 游戏中的角色id
        String ROLE_PLAYER_ID = "player_id";
        // 角色名称
        String ROLE_PLAYER_NAME = "player_name";
        // 角色等级
        String ROLE_PLAYER_LEVEL = "player_level";
        // 服务器id
        String ROLE_SERVER_ID = "server_id";
        // 认证帐号ID
        String UID = "uid";
        // 服务器名称
        String ROLE_SERVER_NAME = "server_name";
    }

}
