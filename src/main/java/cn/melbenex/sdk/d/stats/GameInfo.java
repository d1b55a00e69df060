/*
 * Holds the host app's package name, version, install time, screen orientation and identifiers
 * supplied by InitParam in static fields, and exposes them through getters and toJson. init reads
 * package metadata from the Context first, then copies the non-empty InitParam values. A null
 * Context stops init before anything is read. A null InitParam stops it after the package data is
 * stored, leaving the InitParam-backed fields at their defaults. Both cases are reported through
 * StatInfoReporter.
 */
package cn.melbenex.sdk.d.stats;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;

import cn.melbenex.library.log.NGLog;
import cn.melbenex.sdk.export.InitParam;
import cn.melbenex.sdk.utils.DateUtil;

import java.io.File;
import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游戏信息
 */
public class GameInfo {

	public final static String pkgNameKey = "pkgName";
	public final static String verCodeKey = "verCode";
	public final static String appVerKey = "appVer";
	public final static String sdkVerKey = "sdkVer";
	public final static String installTimeKey = "installTime";

	private static NGLog log = NGLog.createNGLog(GameInfo.class.getName());

	private static String appVersionName = "";
	/**
	 * Default shown before init; readInstallTime returns "" on failure, which replaces this
	 * default.
	 */
	private static String installTime = "1900-01-01 00:00:00";
	private static String versionCode = "";
	private static String sdkVersion = "0.0.0";
	/**
	 * "L" for landscape, "P" for portrait; stays at its previous value when init sees any other
	 * orientation.
	 */
	private static String screenOrientation = "L";
	private static String packageName = "";

	private static String sessionId = UUID.randomUUID().toString();
	private static String appId = "";
	private static String gameId = "";
	private static String bizSrc = "abcsdk"; //业务来源

	/**
	 * Reads the static fields, so the result holds defaults unless init has run.
	 */
	public JSONObject toJson() {
		JSONObject jObj = new JSONObject();
		try {
			jObj.put(pkgNameKey, getPackageName());
			jObj.put(verCodeKey, getVersionCode());
			jObj.put(appVerKey, getAppVersionName());
			jObj.put(sdkVerKey, getSdkVersion());
			jObj.put(installTimeKey, getInstallTime());
		} catch (JSONException e) {
			// NO-OP
		}

		return jObj;
	}

	/**
	 * app版本名称
	 * @return
	 */
	public static String getAppVersionName() {
		return appVersionName;
	}

	/**
	 * 安装时间
	 * @return
	 */
	public static String getInstallTime() {
		return installTime;
	}

	@SuppressLint("SimpleDateFormat")
	private static String readInstallTime(Context mContext) {
		String time = "";
		try {
			PackageManager packageManager = mContext.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);

			// From Gingerbread the recorded first-install time is used; before that the APK file's
			// last-modified time stands in for it.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
				time = DateUtil.format(new Date(packageInfo.firstInstallTime), "yyyy-MM-dd HH:mm:ss");
			} else {
				String str = packageInfo.applicationInfo.sourceDir;
				File apkFile = new File(str);
				time = DateUtil.format(new Date(apkFile.lastModified()), "yyyy-MM-dd HH:mm:ss");
			}
		} catch (Throwable e) {
			log.e(e);
		}

		return time;
	}

	/**
	 * app版本号
	 * @return
	 */
	public static String getVersionCode() {
		return versionCode;
	}

	/**
	 * sdk版本号
	 * @return
	 */
	public static String getSdkVersion() {
		return sdkVersion;
	}

	/**
	 * 屏幕方向，横屏为L，竖屏为P，默认值为L
	 * @return
	 */
	public static String getScreenOrientation() {
		return screenOrientation;
	}

	public static String readAppVersion(Context context) {
		String appVersionName = "";
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			// versionName can be null, in which case null is returned.
			appVersionName = packageInfo.versionName;
		} catch (Throwable e) {
			log.e(e);
		}

		return appVersionName;
	}

	public static String readVersionCode(Context mContext) {
		String versionCode = "";
		try {
			PackageManager packageManager = mContext.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);

			// Stored as the decimal string of the integer versionCode.
			versionCode = String.valueOf(packageInfo.versionCode);
		} catch (Throwable e) {
			log.e(e);
		}

		return versionCode;
	}

	/**
	 * 获取应用包名
	 * @return
	 */
	public static String getPackageName() {
		return packageName;
	}

	public static String getAppId() {
		return appId;
	}

	public static String getGameId() {
		return gameId;
	}

	public static String getBizSrc(){
		return bizSrc;
	}

	/**
	 * init game info 初始游戏信息
	 * @param mContext
	 * @param initParam
	 */
	public static void init(Context mContext, InitParam initParam) {
		if (mContext == null) {
			StatInfoReporter.reportStatInfo("GameInfo","context is null");
			return;
		}

		GameInfo.packageName = mContext.getPackageName();

		GameInfo.installTime = GameInfo.readInstallTime(mContext);
		GameInfo.appVersionName = GameInfo.readAppVersion(mContext);
		GameInfo.versionCode = GameInfo.readVersionCode(mContext);

		Configuration mConfiguration = mContext.getResources().getConfiguration(); //获取设置的配置信息

		int ori = mConfiguration.orientation; //获取屏幕方向

		// An undefined or square orientation matches neither branch and keeps the earlier value.
		if (ori == Configuration.ORIENTATION_LANDSCAPE) {
			GameInfo.screenOrientation = "L";
		} else if (ori == Configuration.ORIENTATION_PORTRAIT) {
			GameInfo.screenOrientation = "P";
		}
		// Checked only after the package data is stored, so that data is kept even without
		// InitParam.
		if(initParam == null){
			StatInfoReporter.reportStatInfo("GameInfo", "InitParam is null");
			return;
		}
		// Empty values do not overwrite, so defaults such as "abcsdk" and "0.0.0" stay in place.
		if(!TextUtils.isEmpty(initParam.bizSrc)){
			bizSrc = initParam.bizSrc;
		}

		if(!TextUtils.isEmpty(initParam.gameId)){
			gameId = initParam.gameId;
		}
		if(!TextUtils.isEmpty(initParam.appId)){
			appId = initParam.appId;
		}
		if(!TextUtils.isEmpty(initParam.sdkVer)){
			sdkVersion = initParam.sdkVer;
		}
	}

}
