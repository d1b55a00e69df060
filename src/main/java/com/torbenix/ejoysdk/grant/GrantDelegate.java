/*
 * Runs a runtime-permission flow for a Lua call and reports a single pass or fail result. The
 * static entry parses a JSON request into a permission list and dialog texts. A fresh instance
 * then checks the permissions through GrantManager, sorting each into a denied or denied-never-ask
 * bucket until mCheckingPermissions is empty. Plain denials lead to a rationale dialog and a
 * system request; never-ask denials lead to a dialog that opens the app's settings page, after
 * which the host must call the static onResume so the instance rechecks. The loop ends when all
 * permissions are granted or a deny path is taken, and the callback then fires once on the main
 * thread.
 */
package com.torbenix.ejoysdk.grant;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.ejoysdk.LuaCall;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GrantDelegate {
	
	/**
	 * No-op GrantCallback whose three methods ignore the permission they receive.
	 */
	public static class MyGrantCallback implements GrantCallback{

		@Override
		public void onGranted(String permission) {
			
		}

		@Override
		public void onDeny(String permission) {
			
		}

		@Override
		public void onDenyNeverAsk(String permission) {
			
		}
	}
	
	/**
	 * Texts for the two dialogs. Setting isSimple to true makes showRequestDialog request straight
	 * away with no rationale dialog, while the GoSet texts are always used for the settings
	 * dialog.
	 */
	public static class DialogSettings{
		public String title = "";
		public String msg = "";
		public String okBtn = "";
		public String cancelBtn = "";
		public String titleGoSet = "";
		public String msgGoSet = "";
		public String okBtnGoSet = "";
		public String cancelBtnGoSet = "";
		public boolean isSimple = false;
	}
	
	/**
	 * Final outcome of a flow; the delegate calls at most one of these, once, on the main thread.
	 */
	public interface Callback{
		void onGranted();
		void onDeny();
	}
	/**
	 * Permissions still awaiting a result in the current round. When a round ends with denials,
	 * the denied ones are moved back here so the next round retries only them.
	 */
	private ArrayList<String> mCheckingPermissions = new ArrayList<String>();
	/**
	 * Per-round buckets filled by the GrantCallback handlers and emptied by clearPermissions after
	 * their contents are moved into mCheckingPermissions.
	 */
	private ArrayList<String> mDenyPermissions = new ArrayList<String>();
	private ArrayList<String> mDenyNeverAskPermissions = new ArrayList<String>();
	private Callback mCallback = null;
	private Activity mActivity = null;
	private DialogSettings mDialogSettings = null;
	/**
	 * Delegates that opened the settings page and are waiting for the host's onResume. It is
	 * static because the settings page leaves the app, so the host's return is the signal to
	 * recheck.
	 */
	private static ArrayList<GrantDelegate> mWaitResumeDelegate = null; 
	
	/**
	 * Must be called from the host's resume. It posts to the main thread, rechecks every waiting
	 * delegate, then drops the list, so a later resume does nothing until goSetting registers a
	 * delegate again.
	 */
	public static void onResume(){
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			
			@Override
			public void run() {
				if(mWaitResumeDelegate != null){
					for(GrantDelegate gd: mWaitResumeDelegate){
						gd.onSettingBack();
					}
					mWaitResumeDelegate.clear();
					mWaitResumeDelegate = null;
				}
			}
		});
	}
	
	
	private static boolean isVersion23(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
	
	private void clearPermissions(){
		mDenyNeverAskPermissions.clear();
		mDenyPermissions.clear();
	}
	
	/**
	 * Entry from Lua. It returns with no response when permissions is missing or malformed. A
	 * malformed optional field stops reading the remaining fields, which keep their empty
	 * defaults. The Lua side receives ret "1" on grant and "0" on deny under cbid.
	 */
	public static void checkPermission(final int cbid,JSONObject luaParam){
		String[] permissions = null;
		try {
			if( !luaParam.has("permissions") ){
				return;
			}
			JSONArray array = luaParam.getJSONArray("permissions");
			permissions = new String[array.length()];
			for(int i = 0 ; i < array.length() ; i++){
				permissions[i] = array.getString(i);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		Activity activity = EjoySDK.getInstance().getCtx();
		DialogSettings settings = new DialogSettings();
		try{
			if (luaParam.has("isSimple"))
			{
				settings.isSimple = luaParam.getBoolean("isSimple");
			}
			// With isSimple no rationale dialog is shown, so its texts are not read.
			if(!settings.isSimple)
			{
				if (luaParam.has("title"))
				{
					settings.title = luaParam.getString("title");
				}
				if (luaParam.has("msg"))
				{
					settings.msg = luaParam.getString("msg");
				}
				if (luaParam.has("okBtn"))
				{
					settings.okBtn = luaParam.getString("okBtn");
				}
				if (luaParam.has("cancelBtn"))
				{
					settings.cancelBtn = luaParam.getString("cancelBtn");				
				}
			}
			if (luaParam.has("titleGoSet"))
			{
				settings.titleGoSet = luaParam.getString("titleGoSet");	
			}
			if (luaParam.has("msgGoSet"))
			{
				settings.msgGoSet = luaParam.getString("msgGoSet");	
			}
			if (luaParam.has("okBtnGoSet"))
			{
				settings.okBtnGoSet = luaParam.getString("okBtnGoSet");
			}
			if (luaParam.has("cancelBtnGoSet"))
			{
				settings.cancelBtnGoSet = luaParam.getString("cancelBtnGoSet");
			}			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		new GrantDelegate().checkPermission(activity, settings, permissions, new Callback() {

            @Override
            public void onGranted() {
            	try {
                    JSONObject resp = new JSONObject();
                    resp.put("ret", "1");
                    LuaCall.onAsyncCallResponse(cbid, resp, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onDeny() {
            	try {
                    JSONObject resp = new JSONObject();
                    resp.put("ret", "0");
                    LuaCall.onAsyncCallResponse(cbid, resp, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
	}
	
	public void checkPermission(Activity activity,DialogSettings ds,String[] permissions , Callback callback){
		this.mActivity = activity;
		this.mCallback = callback;
		this.mDialogSettings = ds;
		mCheckingPermissions.addAll(Arrays.asList(permissions));
		checkPermission();
	}
	/**
	 * First round checks without requesting. Each handler removes its permission, and the round
	 * ends when the list becomes empty. With an empty list, GrantManager on API 23+ reports
	 * onGranted with an empty string; its remove does nothing, but the size check still ends the
	 * round as granted.
	 */
	private void checkPermission(){
		String[] permissions = listToArray(mCheckingPermissions);
		GrantManager.checkPermissions(this.mActivity, permissions,new GrantCallback() {
			
			@Override
			public void onGranted(String permission) {
				mCheckingPermissions.remove(permission);
				if(mCheckingPermissions.size() == 0){
					checkResult();
				}
			}
			
			@Override
			public void onDeny(String permission) {
				mCheckingPermissions.remove(permission);
				mDenyPermissions.add(permission);
				if(mCheckingPermissions.size() == 0){
					checkResult();
				}
			}
			
			@Override
			public void onDenyNeverAsk(String permission) {
				mCheckingPermissions.remove(permission);
				mDenyNeverAskPermissions.add(permission);
				if(mCheckingPermissions.size() == 0){
					checkResult();
				}
			}
		});
	}
	
	private void requestPermission(){
		// Requests only on API 23+ and when ActivityCompat.requestPermissions is reachable.
		// Otherwise the refused permissions stay refused, and the check reports deny.
		if(isVersion23() && checkRequestPermissionMethod()){
			String[] permissions = listToArray(mCheckingPermissions);
			// Results come back matched by GrantManager's request code, one handler call per
			// permission, and checkRequestResult then judges the round.
			GrantManager.requestPermissions(this.mActivity, permissions,new GrantCallback() {
				
				@Override
				public void onGranted(String permission) {
					mCheckingPermissions.remove(permission);
					if(mCheckingPermissions.size() == 0){
						checkRequestResult();
					}
				}
				
				@Override
				public void onDeny(String permission) {
					mCheckingPermissions.remove(permission);
					mDenyPermissions.add(permission);
					if(mCheckingPermissions.size() == 0){
						checkRequestResult();
					}
				}
				
				@Override
				public void onDenyNeverAsk(String permission) {
					mCheckingPermissions.remove(permission);
					mDenyNeverAskPermissions.add(permission);
					if(mCheckingPermissions.size() == 0){
						checkRequestResult();
					}
				}
			});
		}else{
			onUIThreadDeny();
		}
	}
	
	/**
	 * After the first check, a denial of either kind leads to the rationale step, because
	 * GrantManager reports never-ask only for permissions already requested in this process.
	 * Example: with A granted and B denied, B moves back to mCheckingPermissions and the dialog is
	 * shown for B alone.
	 */
	private void checkResult(){
		if(mDenyNeverAskPermissions.size() > 0 || mDenyPermissions.size() > 0){
			mCheckingPermissions.addAll(mDenyNeverAskPermissions);
			mCheckingPermissions.addAll(mDenyPermissions);
			clearPermissions();
			showRequestDialog();
		}else{
			onUIThreadGranted();
		}
	}
	
	/**
	 * Never-ask takes priority: if any permission cannot be asked again, all still-denied ones go
	 * to the settings dialog together. Plain denials alone loop back to the rationale dialog,
	 * which repeats until the permissions are granted or the user cancels.
	 */
	private void checkRequestResult(){
		if(mDenyNeverAskPermissions.size() > 0){
			mCheckingPermissions.addAll(mDenyNeverAskPermissions);
			if(mDenyPermissions.size() > 0){
				mCheckingPermissions.addAll(mDenyPermissions);
			}
			clearPermissions();
			showGoSettingDialog();
		}else if(mDenyPermissions.size() > 0){
			mCheckingPermissions.addAll(mDenyPermissions);
			clearPermissions();
			showRequestDialog();
		}else{
			onUIThreadGranted();
		}
	}
	
	/**
	 * Same decision as checkRequestResult, made after returning from settings. A permission still
	 * off that was requested earlier and shows no rationale routes to the settings dialog again.
	 */
	private void checkSettingBackResult(){
		if(mDenyNeverAskPermissions.size() > 0){
			mCheckingPermissions.addAll(mDenyNeverAskPermissions);
			if(mDenyPermissions.size() > 0){
				mCheckingPermissions.addAll(mDenyPermissions);
			}
			clearPermissions();
			showGoSettingDialog();
		}else if(mDenyPermissions.size() > 0){
			mCheckingPermissions.addAll(mDenyPermissions);
			clearPermissions();
			showRequestDialog();
		}else{
			onUIThreadGranted();
		}
	}
	
	/**
	 * The dialog is not cancelable, so the user must pick: OK requests the permissions in
	 * mCheckingPermissions, and Cancel ends the flow with deny.
	 */
	private void showRequestDialog(){
		if(this.mDialogSettings.isSimple){
			requestPermission();
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(this.mActivity);
			builder.setTitle(this.mDialogSettings.title)
			.setMessage(this.mDialogSettings.msg)
			.setPositiveButton(this.mDialogSettings.okBtn, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					requestPermission();
				}
			})
			.setNegativeButton(this.mDialogSettings.cancelBtn, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onUIThreadDeny();
				}
			})
			.setCancelable(false)
			.show();
		}	
	}
	
	/**
	 * OK opens the app's settings page; Cancel ends the flow with deny.
	 */
	private void showGoSettingDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this.mActivity);
		builder.setTitle(this.mDialogSettings.titleGoSet)
		.setMessage(this.mDialogSettings.msgGoSet)
		.setPositiveButton(this.mDialogSettings.okBtnGoSet, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				goSetting();
			}
		})
		.setNegativeButton(this.mDialogSettings.cancelBtnGoSet, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onUIThreadDeny();
			}
		})
		.setCancelable(false)
		.show();
	}
	
	/**
	 * Registers this delegate only after startActivity returns. If launching throws, the delegate
	 * is not registered and the flow ends with deny.
	 */
	private void goSetting(){
		try{
			Intent intent = new Intent();
			intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);  
			Uri uri = Uri.fromParts("package",this.mActivity.getPackageName(),null);  
			intent.setData(uri);
			this.mActivity.startActivity(intent);
			if(mWaitResumeDelegate == null){
				mWaitResumeDelegate = new ArrayList<GrantDelegate>();
			}
			mWaitResumeDelegate.add(this);
		}catch(Exception e){
			e.printStackTrace();
			onUIThreadDeny();
		}
		
	}
	
	/**
	 * Rechecks without requesting, since the user may have changed permissions on the settings
	 * page. The list still holds the permissions carried over by the previous result step.
	 */
	private void onSettingBack(){
		String[] permissions = listToArray(mCheckingPermissions);
		GrantManager.checkPermissions(this.mActivity, permissions,new GrantCallback() {
			
			@Override
			public void onGranted(String permission) {
				mCheckingPermissions.remove(permission);
				if(mCheckingPermissions.size() == 0){
					checkSettingBackResult();
				}
			}
			
			@Override
			public void onDeny(String permission) {
				mCheckingPermissions.remove(permission);
				mDenyPermissions.add(permission);
				if(mCheckingPermissions.size() == 0){
					checkSettingBackResult();
				}
			}
			
			@Override
			public void onDenyNeverAsk(String permission) {
				mCheckingPermissions.remove(permission);
				mDenyNeverAskPermissions.add(permission);
				if(mCheckingPermissions.size() == 0){
					checkSettingBackResult();
				}
			}
		});
	}
	
	/**
	 * Posting moves the callback to the main thread, and clearing mCallback turns any later result
	 * call into a no-op, so the caller hears exactly once.
	 */
	private void onUIThreadGranted(){
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			
			@Override
			public void run() {
				if(mCallback != null){
					mCallback.onGranted();
					mCallback = null;
				}
			}
		});
	}
	
	private void onUIThreadDeny(){
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			
			@Override
			public void run() {
				if(mCallback != null){
					mCallback.onDeny();
					mCallback = null;
				}
			}
		});
	}
	
	/**
	 * Reflection probe for the support library's ActivityCompat.requestPermissions(Activity,
	 * String[], int). An absent class or method throws, and the probe returns false.
	 */
	private boolean checkRequestPermissionMethod(){
		boolean ret = false;
		try {
			Class ActivityCompatClass = Class.forName("android.support.v4.app.ActivityCompat");
			if(ActivityCompatClass != null){
				Method requestPermissionsMethod = ActivityCompatClass.getDeclaredMethod("requestPermissions", Activity.class,String[].class,int.class);
				if(requestPermissionsMethod != null){
					ret = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		}
		return ret;
	}
	
	/**
	 * Copies into an exact-size array, so GrantManager walks this snapshot while the handlers
	 * remove entries from the list.
	 */
	private String[] listToArray(List<String> list){
		String[] array = new String[list.size()];
		return list.toArray(array);
	}
	
}
