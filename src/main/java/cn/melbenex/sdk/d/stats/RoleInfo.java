/*
 * Holds the current server and role identifiers as process-wide static strings that start empty.
 * init copies them from an InitParam field by field: a null or empty field keeps the previous
 * value, and the literal "empty" clears it to "". For example, serverId "s1" sets "s1", "empty"
 * sets "", and null leaves it unchanged. reset() clears all five values at once.
 */
package cn.melbenex.sdk.d.stats;

import android.content.Context;
import android.text.TextUtils;

import cn.melbenex.sdk.export.InitParam;

public class RoleInfo {
    public static final String SERVER_ID_KEY = "serverId";
    public static final String SERVER_NAME_KEY = "serverName";
    public static final String ROLE_ID_KEY = "roleId";
    public static final String ROLE_NAME_KEY = "roleName";
    public static final String ROLE_LEVEL_KEY = "roleLevel";


    public static String serverId = "";
    public static String serverName = "";
    public static String roleId = "";
    public static String roleName = "";
    public static String roleLevel = "";

    public static String getServerId() {
        return serverId;
    }

    public static String getServerName() {
        return serverName;
    }

    public static String getRoleId() {
        return roleId;
    }

    public static String getRoleName() {
        return roleName;
    }

    public static String getRoleLevel() {
        return roleLevel;
    }

    public static void reset() {
        serverId = "";
        serverName = "";
        roleId = "";
        roleName = "";
        roleLevel = "";
    }


    /**
     * A null initParam changes nothing; context is not read.
     */
    public static void init(Context context, InitParam initParam) {
        if (initParam != null) {
            if (!TextUtils.isEmpty(initParam.serverId)) {
                if ("empty".equals(initParam.serverId)) {
                    serverId = "";
                } else {
                    serverId = initParam.serverId;
                }
            }
            if (!TextUtils.isEmpty(initParam.serverName)) {
                if ("empty".equals(initParam.serverName)) {
                    serverName = "";
                } else {
                    serverName = initParam.serverName;
                }
            }
            if (!TextUtils.isEmpty(initParam.roleId)) {
                if ("empty".equals(initParam.roleId)) {
                    roleId = "";
                } else {
                    roleId = initParam.roleId;
                }
            }
            if (!TextUtils.isEmpty(initParam.roleName)) {
                if ("empty".equals(initParam.roleName)) {
                    roleName = "";
                } else {
                    roleName = initParam.roleName;
                }
            }
            if (!TextUtils.isEmpty(initParam.roleLevel)) {
                if ("empty".equals(initParam.roleLevel)) {
                    roleLevel = "";
                } else {
                    roleLevel = initParam.roleLevel;
                }
            }
        }
    }
}
