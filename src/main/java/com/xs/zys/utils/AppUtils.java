/*
 * Lets Unity quit the app, hand an APK named in a JSON argument to the system installer before
 * quitting, and pass a Lua state pointer to EjoySDK.
 */
package com.xs.zys.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.torbenix.ejoysdk.EjoySDK;
import com.unity3d.player.UnityPlayer;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {

	/**
	 * Read on first use of the class, so UnityPlayer.currentActivity must be set by then.
	 */
	private static Activity mActivity = UnityPlayer.currentActivity;

	
	
	public static boolean exit() {
		boolean isSuccess = false;
		try {
			Log.d("--> AppUtils.exit", "");
			mActivity.finish();
			System.exit(0);
			isSuccess = true;
		} catch (Exception e) {
		}
		return isSuccess;
	}

	
	public static void installApk(String args) throws JSONException {
		Log.d("--> installApk args", args);
		JSONObject obj = new JSONObject(args);
		// Throws JSONException if "apkPath" is absent.
		String filePath = obj.getString("apkPath");
		File file = new File(filePath);
		// A missing file starts nothing and leaves the app running.
		if (file.exists()) {
			Log.d("-> installApk filePath", filePath);

			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_VIEW); 
			intent.setDataAndType(Uri.fromFile(file),
					"application/vnd.android.package-archive");
			mActivity.startActivity(intent);

			// Called after startActivity so the installer launch is requested before the process
			// ends.
			exit();
		}
	}
	


	public static boolean initEjoySDKLua(long luaStatePtr, boolean isHunSDKEnable){
		Log.d("zys", "initEjoySDKLua luaStatePtr="+luaStatePtr);
		Log.d("zys", "initEjoySDKLua passive="+isHunSDKEnable);
		System.out.println("initEjoySDKLua done---");
		EjoySDK.getInstance().luaInit(luaStatePtr, true);
		return true;
	}
}
