/*
 * Drives the runtime request for write access to external storage and reports a grant to the Unity
 * side. After initPermissionMgr stores the activity, showStoragePermissionWarning either confirms
 * the grant or shows a dialog whose button starts the system request. The host activity must
 * forward onRequestPermissionsResult and onActivityResult here. A grant ends in a
 * UnitySendMessage. A denial leads to a rationale dialog or, when no rationale should be shown, to
 * a dialog offering to quit or open the app's settings page. Returning from settings re-checks the
 * permission and shows that dialog again until the permission is granted or the user quits.
 */
package com.xs.zys;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class ZysPermissionsMgr {
	public static final String TAG 				= "xs-zys";
	/**
	 * Request code for the settings screen, matched in onActivityResult; it must differ from the
	 * permission request code so the two results are not confused.
	 */
	public static final int My_App_Detail_Setting 	= 10001;

	/**
	 * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
	 */
	public static final int My_Permissions_Write_External_Storage = 1;

	public static final String External_Storage_Permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

	public static final String Tips_0 = "提示";
	public static final String Tips_1_1 = "為了更好的遊戲體驗，請您開啟以下權限：\n存取資料：遊戲需要存儲一些數據，方便您更好體驗遊戲。";
	public static final String Tips_1_2 = "確認";
	public static final String Tips_1_3 = "溫馨提示";
	public static final String Tips_2_1 = "遊戲需要存儲一些數據，方便您更好地體驗遊戲。";
	public static final String Tips_2_2 = "返回";
	public static final String Tips_2_3 = "拒絕";
	public static final String Tips_3_1 = "存儲是遊戲的基本權限，由於權限未獲得授權，請單擊「退出」將退出遊戲。";
	public static final String Tips_3_2 = "退出";
	public static final String Tips_3_3 = "設置";
	/**
	 * Shared by every method and set only by initPermissionMgr, which must run first; only
	 * onRequestPermissionsResult, onActivityResult and showAppDetailSettingIntent check it for
	 * null.
	 */
	private static Activity _activity = null;


	public static void initPermissionMgr(Activity activity)
	{
		_activity = activity;
	}
	
	public static void onStoragePermissionGranted()
	{
		Log.w(TAG, "--------- onStoragePermissionGranted storage_granted ---------");
		// Calls the OnPermissionGranted method on the Unity GameObject named "Main Camera" with
		// the argument "storage_granted", so a GameObject with that exact name must exist in the
		// loaded scene.
		UnityPlayer.UnitySendMessage("Main Camera", "OnPermissionGranted","storage_granted");
	}
	
	/**
	 * Returns true only when the permission is already held; otherwise it returns false at once
	 * while the dialog is shown, and a later grant is reported through onStoragePermissionGranted
	 * rather than through this return value.
	 */
	public static boolean showStoragePermissionWarning() {

		boolean pRet = false;
		int pStatus = ContextCompat.checkSelfPermission(_activity, External_Storage_Permission);
		if (pStatus == PackageManager.PERMISSION_GRANTED) {
			pRet = true;
			Log.w(TAG, "--------- showPermissionWarning true ---------");
		}
		else 
		{
			String pContent = Tips_1_1;
			String pStrOk = Tips_1_2;
			String pStrTitle = Tips_1_3;

			showAlterDialogOnlyOk(_activity, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Log.w(TAG, "--------- showPermissionWarning  on click ok---------");
					
					// The single button only starts the system request; the answer comes back
					// through onRequestPermissionsResult.
					checkStoragePermission();
				}
			},
					pContent,

					pStrOk,

					pStrTitle);
		}
		return pRet;
	}
	
	/**
	 * True means already granted; false means a request was just issued and its outcome will
	 * arrive asynchronously.
	 */
	public static boolean checkStoragePermission() {
		boolean pRet = false;
		int pStatus = ContextCompat.checkSelfPermission(_activity, External_Storage_Permission);
		if (pStatus == PackageManager.PERMISSION_GRANTED) {
			pRet = true;
			Log.w(TAG,"--------- ZysJniHelper checkStoragePermission true ---------");
		}
		else 
		{
			Log.w(TAG,"--------- ZysJniHelper checkStoragePermission false -> request ---------");
			ActivityCompat.requestPermissions(_activity, new String[] { External_Storage_Permission },My_Permissions_Write_External_Storage);
		}
		return pRet;
	}

	public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Results that arrive before initPermissionMgr are ignored.
		if (_activity == null){
			return;
		}
		if (requestCode == My_Permissions_Write_External_Storage) {
			// Only the first entry is read because the request holds a single permission; an empty
			// array, as for an interrupted request, is treated as a denial.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				Log.w(TAG,"--------- onRequestPermissionsResult  storage_granted---------");
				onStoragePermissionGranted();

			}
			else
			{
				Log.w(TAG,"--------- onRequestPermissionsResult  storage_fail---------");
				checkOnDeniedStoragePermission();
			}
		}
	}


	public static void checkOnDeniedStoragePermission() {
		// After a denial, a false answer here means the system will not prompt again, so the flow
		// goes straight to the quit-or-settings dialog instead of asking once more.
		if(!ActivityCompat.shouldShowRequestPermissionRationale(_activity, External_Storage_Permission)){
			checkOnAlwaysDeniedStoragePermission();
		} else {

			String pContent = Tips_2_1;
			String pStrOk   = Tips_2_2;
			String pStrNo   = Tips_2_3;
			String pStrTitle = Tips_0;

			// The positive button, labelled with Tips_2_2, asks again; the negative one, labelled
			// with Tips_2_3, moves on to the quit-or-settings dialog.
			showAlterDialog(_activity, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Log.w(TAG, "--------- checkOnDeniedStoragePermission 2  on click request---------");
							checkStoragePermission();
						}
		},
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Log.w(TAG, "--------- checkOnDeniedStoragePermission 2 on click always denied---------");
					checkOnAlwaysDeniedStoragePermission();
				}
			},
						pContent,

						pStrOk,
						pStrNo,

						pStrTitle);
		}

	}

	public static void checkOnAlwaysDeniedStoragePermission()
	{
		String pContent = Tips_3_1;
		String pStrOk   = Tips_3_2;
		String pStrNo   = Tips_3_3;
		String pStrTitle = Tips_0;

		showAlterDialog(_activity, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.w(TAG, "--------- checkOnDeniedStoragePermission 1  on click quit app---------");
				// Only finishes the activity; the process is not ended here.
				_activity.finish();
			}
		},
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.w(TAG, "--------- checkOnDeniedStoragePermission 1  on click setting---------");
						// Opens the app's settings page; the return is handled in onActivityResult
						// under My_App_Detail_Setting.
						showAppDetailSettingIntent();
					}
				},
				pContent,

				pStrOk,
				pStrNo,

				pStrTitle
				);
	}

	public static void showAlterDialog(Context context, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener noListener, String content,
									   String strOk, String strNo, String strTitle){
		// okListener is bound to the positive button and noListener to the negative one, whatever
		// their labels.
		AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(strTitle)
				.setNegativeButton(strNo, noListener)
				.setPositiveButton(strOk, okListener)
				.setMessage(content)
				.create();
		// Both calls keep the Back key and taps outside from closing the dialog, so the user can
		// only leave the flow through a button.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	public static void showAlterDialogOnlyOk(Context context, DialogInterface.OnClickListener okListener, String content,
									   String strOk, String strTitle){
		AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(strTitle)
				.setPositiveButton(strOk, okListener)
				.setMessage(content)
				.create();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Returns false only when no activity has been stored; otherwise it always starts the settings
	 * activity and returns true.
	 */
	public static boolean showAppDetailSettingIntent() {
		boolean isOk = true;
		if (_activity == null) {
			isOk = false;
			Log.w(TAG,"--------- getAppDetailSettingIntent _activity is null ---------");
			return isOk;
		}
		Intent localIntent = new Intent();
		// From API 9 on, the standard app-details action with a package URI is used; on API 8 and
		// below the settings component is addressed directly with the package name as an extra.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			Log.w(TAG,"--------- getAppDetailSettingIntent APPLICATION_DETAILS_SETTINGS 9 ---------");
			localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
			localIntent.setData(Uri.fromParts("package", _activity.getPackageName(), null));
		} else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
			Log.w(TAG,"--------- getAppDetailSettingIntent APPLICATION_DETAILS_SETTINGS 8 ---------");
			localIntent.setAction(Intent.ACTION_VIEW);
			localIntent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
			localIntent.putExtra("com.android.settings.ApplicationPkgName", _activity.getPackageName());
		}
		localIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		// Started for a result so that onActivityResult sees My_App_Detail_Setting when the user
		// comes back.
		_activity.startActivityForResult(localIntent, My_App_Detail_Setting);
		return isOk;
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (_activity == null){
			return;
		}
		if (requestCode == My_App_Detail_Setting) {
			//检查设置过后，授权情况
			Log.w(TAG, "--------- My_App_Detail_Setting return ---------");
			// The settings screen's result code is not used; the permission state is read again
			// instead, and a denial reopens the quit-or-settings dialog.
			int pStatus = ContextCompat.checkSelfPermission(_activity, External_Storage_Permission);
			if (pStatus == PackageManager.PERMISSION_GRANTED) {
				onStoragePermissionGranted();
			}
			else
			{
				checkOnAlwaysDeniedStoragePermission();
			}
	
		}
	}

}
