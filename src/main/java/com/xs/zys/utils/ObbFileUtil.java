package com.xs.zys.utils;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.vending.expansion.zipfile.APKExpansionSupport;
import com.unity3d.player.UnityPlayer;

import java.io.File;

/**
* @ClassName: ObbFileUtil
* @Description: TODO(obb 工具)
* 
*/
public class ObbFileUtil {

	private static Activity _activity = UnityPlayer.currentActivity;
	
	private static String[] _expansionFiles = null;
	/**
	* @Title: setActivity
	* @Description: TODO(设置 活动)
	* @param @param activity 参数
	* @return void 返回类型
	* @throws
	*/
	public static void setActivity(Activity activity)
	{
		_activity = activity;
	}
	/**
	* @Title: isObbMode
	* @Description: TODO(判断是否是 obb 模式)
	* @param @return 参数
	* @return boolean 返回类型
	* @throws
	*/
	public static boolean isObbMode()
	{
		boolean ret = false;
		
		//在 AndroidManifest.xml 里面定义一个 OBB 的 metaData
		String channel = "";
		String packageName = _activity.getPackageName();
		try {
		    ApplicationInfo appInfo = _activity.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
		    Bundle bundle = appInfo.metaData;
		    // metaData is null when the manifest declares none, which throws NullPointerException
		    // here; it is not caught because only NameNotFoundException is handled.
		    channel = bundle.getString("OBB");
		} catch (PackageManager.NameNotFoundException e) {
		    e.printStackTrace();
		}
		
		//如果 metaData 定义了 enabled,则表明开启 obb 模式
		if (channel == null) {
			System.out.println("channel is null");
		} else if (channel.equals("enabled")) {
			System.out.println("channel is True");
			ret = true;
		} else {
			System.out.println("channel is False");
		}

		return ret;
	}
	/**
	* @Title: getObbPath
	* @Description: TODO(返回 obbPath)
	* @param @return 参数
	* @return String 返回类型
	* @throws
	*/
	public static String getObbPath() {
		
		String path = "";
		
		// The list of expansion files is looked up once and cached; later calls reuse it even if
		// files are added afterwards.
		if (_expansionFiles != null) {
			if (_expansionFiles.length == 0) {
				path = "";
			} else {
				path = _expansionFiles[0];
			}
		} else {
			// If the version lookup fails, the code stays 0 and the search runs with that code.
			int versionCode = 0;
			try {
				String packageName = _activity.getPackageName();
				versionCode = _activity.getPackageManager().getPackageInfo(packageName, 0).versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			// The trailing 0 means no patch version is given, so at most the main file is found;
			// index 0 is that main file.
			_expansionFiles = APKExpansionSupport.getAPKExpansionFiles(_activity,
					versionCode, 0);
			if (_expansionFiles.length == 0) {
				path = "";
			} else {
				path = _expansionFiles[0];
			}
		}

		
		return path;
	}
	/**
	* @Title: isObbExist
	* @Description: TODO(判断 obb 是否存在)
	* @param @return 参数
	* @return boolean 返回类型
	* @throws
	*/
	public static boolean isObbExist()
	{
		boolean ret = false;
		String obbFilePath = getObbPath();
		// An empty string means no expansion file was found.
		if(!obbFilePath.equals(""))
		{
			File file = new File(obbFilePath);
			if(file.exists()&&file.isFile())
			{
				ret = true;
			}
		}
		return ret;
	}
	/**
	* @Title: isFileExistInObb
	* @Description: TODO(是否这个文件在 obb 文件里面,java 不支持的方法)
	* @param @param absoluteName 绝对路径
	* @param @return 参数
	* @return boolean 返回类型
	* @throws
	*/
	public static boolean isFileExistInObb(String absoluteName)
	{
		Log.e("obb", "unsupport method isFileExistInObb in java");
		return false;
	}
}
