/*
 * Static bridge between the Unity game and a channel SDK layer, sharing the init flag, login flag
 * and token across calls. Java-side code sets state through setLogined, setToken and
 * sendSDKInitMsg, and the getters read it back. Role reporting methods act only when the login
 * flag equals CommonConst.SUCC. Messages to the game are joined with underscores and delivered
 * through UnityPlayer.UnitySendMessage. The activity is captured when the class is first loaded,
 * so that must happen after Unity's activity exists.
 */
package com.xs.zys;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;
import com.xs.zys.utils.AppLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class SDKController {
	/**
	 * Starts at 0, which matches no CommonConst code, so isSDKInited returns false until
	 * sendSDKInitMsg(SUCC).
	 */
	private static int _initedFlag;
	/**
	 * Starts at 0, so role calls print the log-in notice until setLogined(CommonConst.SUCC).
	 */
	private static int _loginFlag;
	private static String _token;
	/**
	 * Read once at class initialisation; a later activity change is not picked up.
	 */
	private static Activity _activity = UnityPlayer.currentActivity;
	
	public static void initSDK() {
		// runOnUiThread may only queue the runnable, so initSDK can return before it runs.
		_activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					AppLog.print("devA", "--> FTGameSdk.init");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	public static void login() {
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					AppLog.print("devA", "--> FTGameSdk.login");
				} catch (IllegalArgumentException e2) {
					e2.printStackTrace();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Only logs the order fields, and does so on the caller's thread, unlike init, login, logout
	 * and exit.
	 */
	public static void pay(String orderId, int amount, String callbackUrl,
			String callbackParams, String productName, int productId,
			String productDescribe) {
		
		AppLog.print("devB", String.format("=====pay ordId:%s, amount:%d, callbackUrl:%s, callbackParams:%s, productName:%s, productId:%d, productDescribe:%s", 
				orderId, amount, callbackUrl, callbackParams, productName, productId, productDescribe));
	}
	
	public static void logout() {
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					AppLog.print("devA", "--> FTGameSdk.logout");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public static void exit() {
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					AppLog.print("devA", "--> FTGameSdk.exit");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	
	public static void showCustomerService()
	{
		try
		{
			AppLog.print("devA", "--> FTGameSdk.showCustomerService");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void showUserSurvey()
	{
	}
	
	
	public static void showYSDKBBS()
	{
	}
	
	/**
	 * The channel id is the SDK_CHANNEL manifest meta-data value, or "" when it is absent.
	 */
	public static String getChannelId() {
		return getSdkChannelName();
	}

	public static String getSubChannelId() {
		return "";
	}
	

	/**
	 * Copies each key of the JSON in strDic into a map via getString; on a parse error the trace
	 * is printed and the raw string is still logged.
	 */
	public static void commitEvent(String key, String strDic){
		
		Map<String, Object> dic = new HashMap<String, Object>();
		try{
			JSONObject jsonobj = new JSONObject(strDic);
			Iterator iter = jsonobj.keys();
			while(iter.hasNext()){
				String _key = (String)iter.next();
				String _v = jsonobj.getString(_key);
				dic.put(_key, _v);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		try{
			AppLog.print("devA",String.format("FTGameSdk.commitEvent  %s %s\n",key, strDic));
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * createRole and enterGame forward their fields here unchanged, passing "" for partyMoney.
	 */
	private static void doSetRole(final long roleId, final String roleName,
			final long roleLevel, final long zoneId, final String zoneName,
			final String gangName, final long playerForceId,
			final long playerMoney, final long career, final String careerName,
			final long sex, final long playerPoint, final long vipLevel,
			final long buildId, final String buildName,
			final String relationProperty, final long gameTime,
			final String partyMoney) {
	}

	public static void createRole(final long roleId, final String roleName,
			long roleLevel, long zoneId, String zoneName, String gangName,
			long playerForceId, long playerMoney, long career,
			String careerName, long nsex, final long playerPoint,
			long vipLevel, long buildId, String buildName,
			String relationProperty, long gameTime) {		
		// FAIL, LOGOUT and the initial 0 all take the else branch and print a log-in-first notice.
		if (_loginFlag == CommonConst.SUCC) {
			AppLog.print("devA", "--> FTGameSdk createRole");
			doSetRole(roleId, roleName, roleLevel, zoneId, zoneName, gangName,
					playerForceId, playerMoney, career, careerName, nsex,
					playerPoint, vipLevel, buildId, buildName,
					relationProperty, gameTime, "");
		} else {
			System.out.println("请先登录");
		}
	}
	
	
	public static void enterGame(long roleId, String roleName, long roleLevel, long zoneId,
			String zoneName, String gangName, long playerForceId,
			long playerMoney, long career, String careerName, long nsex,
			long playerPoint, long vipLevel, long buildId, String buildName,
			String relationProperty, long gameTime) {
		if(_loginFlag == CommonConst.SUCC)
		{
			AppLog.print("devA", "--> FTGameSdk enterGame");
			doSetRole(roleId, roleName, roleLevel, zoneId, zoneName, gangName, playerForceId, playerMoney, 
					career, careerName, nsex, playerPoint, vipLevel, buildId, buildName, relationProperty, gameTime, "");
		}
		else
		{
			System.out.println("请先登录");
		}
	}

	public static void roleUpdate(long roleId, String roleName, long roleLevel, long zoneId,
			String zoneName, String gangName, long playerForceId,
			long playerMoney, long career, String careerName, long nsex,
			long playerPoint, long vipLevel, long buildId, String buildName,
			String relationProperty, long gameTime) {
		
		// The marker prints whether or not the player is logged in.
		System.out.println("== roleUpdate ==");
		
		if(_loginFlag == CommonConst.SUCC)
		{
			AppLog.print("devA", "--> FTGameSdk roleUpdate");
		}
		else
		{
			System.out.println("请先登录");
		}
	}

	public static void roleExit(long roleId, String roleName, long roleLevel, long zoneId,
			String zoneName, String gangName, long playerForceId,
			long playerMoney, long career, String careerName, long nsex,
			long playerPoint, long vipLevel, long buildId, String buildName,
			String relationProperty, long gameTime) {
		
		System.out.println("== roleExit ==");
		if(_loginFlag == CommonConst.SUCC)
		{
			AppLog.print("--> devA", "FTGameSdk roleExit");
		}
		else
		{
			System.out.println("请先登录");
		}
	}

	public void scanBusiness() 
	{
	}
	
	public static void showPhone() 
	{
	}

	// 从Manifest中获取渠道号
	public static String getSdkChannelName() 
	{
		String sdkChannel = "";
		PackageManager pm = null;
		ApplicationInfo appInfo = null;
		String packageName = _activity.getPackageName();
		try {
			pm = _activity.getPackageManager();
			appInfo = pm.getApplicationInfo(packageName,
					PackageManager.GET_META_DATA);
			Bundle metaData = appInfo.metaData;
			sdkChannel = metaData.getString("SDK_CHANNEL"); // 取得渠道号
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (sdkChannel == null) {
			System.out.println("channel is null");
			sdkChannel = "";
		}
		return sdkChannel;
	}

	/**
	 * Every element, the last included, gets a trailing underscore: {"login","42"} becomes
	 * "login_42_".
	 */
	private static String array2String(String[] params)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0, count = params.length; i < count; i++) 
		{
			sb.append(params[i]).append("_");
		}
		return sb.toString();
	}
	
	private static void sendMsg2GameClient(String[] strArray)
	{
		String str = array2String(strArray);
		AppLog.print("--> devA", "--> sendMsg2GameClient:" + str);
		// The string goes to the method OnMessageReceived on the Unity object named globalGo.
		UnityPlayer.UnitySendMessage("globalGo", "OnMessageReceived", str);
	}
	
	/**
	 * Sets the flag that the role methods and getLoginFlag read.
	 */
	public static void setLogined(int nFlag) {
		if(nFlag != _loginFlag)
			_loginFlag = nFlag;
	}
	
	public static void setToken(String strToken)
	{
		if(strToken != _token)
			_token = strToken;
	}
	
	/**
	 * The flag is stored before notifying the game; the empty second element makes the message
	 * "init__".
	 */
	public static void sendSDKInitMsg(int nFlag) {
		_initedFlag = nFlag;
		
		String[] strArray = new String[2];
		strArray[0] = "init";
		strArray[1] = "";
		sendMsg2GameClient(strArray);
	}

	/**
	 * Produces "login_<userID>_" for the game.
	 */
	public static void sendSDKLoginMsg(String userID) {
		String[] strArray = new String[2];
		strArray[0] = "login";
		strArray[1] = userID;
		
		sendMsg2GameClient(strArray);
	}

	public static void sendSDKLogoutMsg(String result) {
		String[] strArray = new String[2];
		strArray[0] = "logout";
		strArray[1] = result;
		
		sendMsg2GameClient(strArray);
	}

	public static void sendSDKExitMsg(String result) {
		String[] strArray = new String[2];
		strArray[0] = "exit";
		strArray[1] = result;		
		sendMsg2GameClient(strArray);
	}
	
	/**
	 * True only for CommonConst.SUCC; FAIL and the initial 0 both give false.
	 */
	public static boolean isSDKInited() {
		AppLog.print("devA", "--> isSDKInited:" + _initedFlag);
		return _initedFlag == CommonConst.SUCC ? true : false;
	}
	
	public static int getLoginFlag() {
		AppLog.print("devA", "--> getLoginFlag:" + _loginFlag);
			return _loginFlag;
	}
	
	/**
	 * A null token comes back as "" and is not logged.
	 */
	public static String getToken() {
		if(_token == null)
		{
			
			return "";
		}
		else
		{
			AppLog.print("devA", "--> getToken:" + _token);
			return _token;
		}
	}
	
}
