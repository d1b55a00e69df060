/*
 * Checks and requests Android runtime permissions, reporting each one to a GrantCallback as
 * granted, denied or denied-never-ask. checkPermissions only reads the current state.
 * requestPermissions stores the callback under a fresh request code and starts GrantActivity with
 * the permissions and that code as extras; onRequestPermissionsResult later matches results back
 * by the same code. mRequested links the two paths, because a check can report never-ask only for
 * a permission requested earlier in this process.
 */
package com.torbenix.ejoysdk.grant;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

public class GrantManager {
	/** intent中存放请求码的键 */
	public static final String REQUEST_CODE = "requestCode";
	/** intent中存放权限集合的键 */
	public static final String REQUEST_PERMISSIONS = "requestPermission";

	/**
	 * Last code handed out; it starts at -1 so the first code is 0.
	 */
	private static int mRequestCode = -1;
	/**
	 * Pending request callbacks keyed by request code, each removed once its results arrive.
	 */
	private static SparseArray<GrantCallback> mCallbacks = new SparseArray<GrantCallback>();
	/** Permissions requested since the app started; before its first request the system shows no rationale. */
	private static HashSet<String> mRequested = new HashSet<String>();
	/**
	 * 检查权限
	 */
	public static void checkPermissions(Activity activity,String[] permissions,GrantCallback callback){
		// Null arguments return without calling the callback.
		if(activity == null || permissions == null || callback == null ){
			return;
		}
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
			checkPermissionsBefore23(activity, permissions, callback);
		}else{
			checkPermissions23(activity, permissions, callback);
		}
	}

	/**
	 * Below API 23 permissions are granted at install, so each one is reported granted.
	 */
	private static void checkPermissionsBefore23(Activity activity,String[] permissions,GrantCallback callback){
		for(String permission: permissions){
			callback.onGranted(permission);
		}
	}

	private static void checkPermissions23(Activity activity,String[] permissions,GrantCallback callback){
		// An empty list still produces one onGranted call, with an empty string, so callers
		// counting down their own list see the round end.
		if(permissions.length == 0){
			callback.onGranted("");
		}else{
			for(String permission: permissions){
				// a failed check counts as granted
				int ret = PackageManager.PERMISSION_GRANTED;
				try
				{
					ret = ActivityCompat.checkSelfPermission(activity, permission);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				if(ret == PackageManager.PERMISSION_GRANTED){
					callback.onGranted(permission);
				}else{
					// Denied after a request with no rationale to show means the user chose never
					// ask again, or the permission is blocked by policy.
					if(mRequested.contains(permission) && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)){
						callback.onDenyNeverAsk(permission);
					}else{
						callback.onDeny(permission);
					}
				}
			}
		}
	}




	/**
	 * 向系统请求权限
	 */
	public static void requestPermissions(Activity activity, String[] permissions, GrantCallback callback){
		// Marks the permissions as requested before launching, so later checks can tell never-ask
		// apart from a first-time denial.
		ArrayList<String> requestPermissions = new ArrayList<String>(Arrays.asList(permissions));
		mRequested.addAll(requestPermissions);
		int requestCode = generateRequestCode();
		mCallbacks.put(requestCode, callback);
		Intent intent = new Intent();
		intent.setClass(activity, GrantActivity.class);

		intent.putStringArrayListExtra(REQUEST_PERMISSIONS, requestPermissions);
		intent.putExtra(REQUEST_CODE, requestCode);
		activity.startActivity(intent);
	}


	/**
	 * permissions and grantResults are read as parallel arrays. Right after a request, a denial
	 * with no rationale is taken as never-ask without consulting mRequested. An unknown code is
	 * ignored, and a known one is removed after its last permission is reported.
	 */
	public static void onRequestPermissionsResult(Activity grantActivity,int requestCode, 
			String[] permissions, int[] grantResults){
		GrantCallback callback  = mCallbacks.get(requestCode);
		if(callback != null){
			for(int i = 0 ; i < permissions.length ; i++){
				String permission = permissions[i];
				int result = grantResults[i];
				if(result == PackageManager.PERMISSION_GRANTED){
					callback.onGranted(permission);
				}else{
					if(!ActivityCompat.shouldShowRequestPermissionRationale(grantActivity, permission)){
						callback.onDenyNeverAsk(permission);
					}else{
						callback.onDeny(permission);
					}
				}
			}
			mCallbacks.remove(requestCode);
		}
	}

	/**
	 * Cycles through 0 to 300. After 300 is returned, the next call bumps the counter to 301,
	 * which wraps to 0.
	 */
	private static int generateRequestCode(){
		mRequestCode++;
		if(mRequestCode > 300){
			mRequestCode = 0;
		}
		return mRequestCode;
	}
}
