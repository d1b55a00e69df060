/*
 * Bundles the identifiers and Android Context handed to IXDataSdk.onCreate and onUpdate. All
 * fields are public, unchecked and start as null; the EMPTY constant is a separate fixed string,
 * not a default for them.
 */
package cn.melbenex.sdk.export;

import android.content.Context;

public class InitParam {

	public static final String EMPTY = "empty";

	public InitParam() {
	}
	/**
	 * 游戏ID
	 */
	public String gameId;

	/**
	 * 渠道ID
	 */
	public String channelId;

	/**
	 * 包classification
	 */
	public String creator;

	/**
	 * 内购分组渠道
	 */
	public String subChannelId;

	/**
	 * 内购渠道
	 */
	public String bizSrc;

	/**
	 * 游戏帐号
	 */
	public String accountId;

	/**
	 * 游戏sdk版本
	 */
	public String sdkVer;

	public String appId;

	public String serverId; // 服 标识

	public String serverName; // 服名是标识显示名字

	public String si;

	public String roleId; // 角色标识

	public String roleLevel;// 角色等级

	public String roleName;// 角色名字

	public String userType;

	public String personId;

	public String ucId;

	public String apiToken;

    public Context context;
}
