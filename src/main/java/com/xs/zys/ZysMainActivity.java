/*
 * Hosts the Unity player as the game's main activity, lets only one instance initialize, and
 * connects the SDKs and helper classes to it. onCreate registers the SDK event receiver,
 * initializes EjoySDK and hands the activity to the permission manager, JNI helper, logger, share
 * helper and OBB helper. Each lifecycle callback is then forwarded to EjoySDK. Activity results go
 * to EjoySDK, WeiXinShare and the permission manager, and the native slua library is loaded when
 * the class initializes.
 */
package com.xs.zys;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.bbgame.sdk.BBGameSdk;
import com.bbgame.sdk.event.SDKEventReceiver;
import com.bbgame.sdk.event.Subscribe;
import com.torbenix.ejoysdk.EjoySDK;
import com.unity3d.player.UnityPlayerActivity;
import com.xs.zys.jni.ZysJniHelper;
import com.xs.zys.utils.AppLog;
import com.xs.zys.utils.ObbFileUtil;

public class ZysMainActivity extends UnityPlayerActivity
{
	/**
	 * A single-instance guard shared across instances. The running activity clears it in
	 * onDestroy, so the game can be opened again while the process lives.
	 */
	private static Activity _activity = null;

	/**
	 * Facebook share outcomes from the SDK reach Unity through the same message path as the WeChat
	 * and Weibo shares, with result codes 1001 and 1000 and no intent data.
	 */
	SDKEventReceiver sdkEventReceiver = new SDKEventReceiver() {
		@Subscribe(event = 42)
		public void onFacebookShareSuccess() {
			Log.d("cjl", "onFacebookShareSuccess android facebook suc");
			WeiXinShare.notifyShareImageResult(true, "facebook share success", 1001, null);
		}

		@Subscribe(event = 43)
		public void onFacebookShareFailed(String message) {
			Log.d("cjl", "onFacebookShareSuccess android facebook fail");
			WeiXinShare.notifyShareImageResult(false, "facebook share fail", 1000, null);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		System.out.println("--> ZysMainActivity onCreate");
		super.onCreate(savedInstanceState);
		// A second instance finishes right away and skips all setup, so the helpers keep the first
		// activity.
		if (_activity != null && !_activity.equals(this))
		{
			System.out.println("--> zys activity is existed");
			finish();
		}
		else
		{
			_activity = this;
			BBGameSdk.defaultSdk().registerSDKEventReceiver(sdkEventReceiver);
			AppLog.logInfo("ejoy sdk init");
			// EjoySDK is initialized before any lifecycle call is forwarded to it.
			EjoySDK.getInstance().init(this, null);
	        EjoySDK.getInstance().onCreate(this);

			ZysPermissionsMgr.initPermissionMgr(this);
			ZysJniHelper.initContext(this);
			AppLog.init(this);
			WeiXinShare.setActivity(this);
			ObbFileUtil.setActivity(this);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		EjoySDK.getInstance().onStart(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		EjoySDK.getInstance().onRestart(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		EjoySDK.getInstance().onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		EjoySDK.getInstance().onPause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EjoySDK.getInstance().onStop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EjoySDK.getInstance().onDestroy(this);
		// Every instance unregisters the receiver, including a duplicate that never registered it,
		// but only the instance recorded in _activity clears the guard.
		BBGameSdk.defaultSdk().unregisterSDKEventReceiver(sdkEventReceiver);
		if (_activity == this) {
			_activity = null;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		EjoySDK.getInstance().onNewIntent(this, intent);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		EjoySDK.getInstance().onActivityResult(this, requestCode, resultCode, data);
		// Each result goes to all three handlers in turn. WeiXinShare sends a message to Unity
		// even for request codes that are not its own.
		WeiXinShare.onActivityResult(requestCode, resultCode, data);
		ZysPermissionsMgr.onActivityResult(requestCode, resultCode, data);
	}

	static
	{
		// Loaded in the static initializer, so the native library is present before any instance
		// is created.
		System.loadLibrary("slua");
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// super is not called; the permission result goes only to ZysPermissionsMgr.
		ZysPermissionsMgr.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
