/*
 * Static bridge between native code and Android. It hands the native side a Context, an
 * AssetManager and an optional obb path, and answers queries about the package, the device,
 * payment and sharing. initContext must run first, since it stores the context that the other
 * methods read. In non-obb mode the native context is set at once with an empty path. In obb mode
 * this waits for initNavtiveSetContext, which returns false until storage permission is granted.
 * The screen-cutout checks query system features, properties or classes, partly by reflection, and
 * return false on any failure.
 */
package com.xs.zys.jni;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.bbgame.sdk.BBGameSdk;
import com.bbgame.sdk.exception.ActivityNullPointerException;
import com.bbgame.sdk.param.SDKParams;
import com.torbenix.ut.device.UTDevice;
import com.xs.zys.SDKController;
import com.xs.zys.utils.ObbFileUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.json.JSONException;
import org.json.JSONObject;

public class ZysJniHelper {
	private static final String TAG = "xs-zys";
	/**
	 * Set by initContext; getApkMd5, getApkSize, isDebuggable and isFacebookInstalled dereference
	 * it without a null check.
	 */
	private static Context _pContext = null;
	
	public static void initContext(Context pContext) {
		Log.w(TAG,"--------- ZysJniHelper.initContext ---------");
		if (!ObbFileUtil.isObbMode()) {
			Log.w(TAG,"--------- ZysJniHelper is not obb mode ---------");
			// An empty path tells the native side there is no obb file; in obb mode this call is
			// left to initNavtiveSetContext.
			nativeSetContext(pContext, pContext.getAssets(), "");
		}
		_pContext = pContext;

	}
	
	/**
	 * Returns true only in obb mode with the storage permission granted; in non-obb mode it
	 * returns false even though initContext has already set the native context.
	 */
	public static boolean initNavtiveSetContext() {
		boolean pRet = false;
		if(_pContext == null){
			Log.w(TAG,"--------- ZysJniHelper._pContext is null ---------");
			return pRet;
		}
		if (ObbFileUtil.isObbMode()) {
			int pStatus = ContextCompat.checkSelfPermission(_pContext, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (pStatus == PackageManager.PERMISSION_GRANTED) {
				Log.w(TAG,"ZysJniHelper onCreate granted suc");
				String obbPath = ObbFileUtil.getObbPath();
				// A missing obb file is only logged; the native side still receives the path.
				if (!ObbFileUtil.isObbExist()) {
					Log.e(TAG, "obb model, but obb is not exist!, path=" + obbPath);
				}
				nativeSetContext(_pContext, _pContext.getAssets(), obbPath);
				pRet = true;
			}
		}
		return pRet;
	}

	/**
	 * The result is the hashCode of the APK's JAR manifest, not a digest of the file bytes; it
	 * stays 0 if opening or reading the JAR throws IOException.
	 */
	public static int getApkMd5()
	{
		ApplicationInfo ai = _pContext.getApplicationInfo();
		int hashCode = 0;
		try {
			JarFile jar = new JarFile(ai.sourceDir);
			Manifest mf = jar.getManifest();
			jar.close();
			hashCode = mf.hashCode();
			Log.d("lkb","hashCode:" + hashCode);
		}
		catch (IOException e) {
			e.printStackTrace();

		}
		return hashCode;
	}

	public static int getApkSize()
	{
		ApplicationInfo ai = _pContext.getApplicationInfo();
		File file = new File(ai.sourceDir);
		// File.length returns a long, and the cast keeps only its low 32 bits, so sizes above
		// Integer.MAX_VALUE do not fit.
		int length = (int) file.length();
		Log.d("lkb","file size: " + length);
		return  length;
	}

    /*
    param: {
            strCpOrderId: pStrCpOrderId,
            dPayAmount: pPayAmount,
            strPayCallBackUrl: pPayCallBackUrl,
            strPayCallBackParams: pPayCallBackParams,
            strProductName: pProductName,
            dProductId: pProductId,
            strProductDesc: pProductDesc
        }
     */
    public static void pay(String param) throws JSONException
    {
        Log.d("lkb", "android:" + param);

        // A missing key or a value of the wrong type throws JSONException to the caller before
        // SDKController.pay is reached.
        JSONObject jsonObject = new JSONObject(param);


        String orderId  = jsonObject.getString("strCpOrderId");
        int amount = jsonObject.getInt("dPayAmount");
        String callbackUrl = jsonObject.getString("strPayCallBackUrl");
        String callbackParams = jsonObject.getString("strPayCallBackParams");
        String productName = jsonObject.getString("strProductName");
        int productId = jsonObject.getInt("dProductId");
        String productDescribe = jsonObject.getString("strProductDesc");

        SDKController.pay(orderId, amount, callbackUrl, callbackParams, productName, productId, productDescribe);
    }
	
	public static boolean isDebuggable() {
	    // Non-zero only when the FLAG_DEBUGGABLE bit is set in the application flags.
	    return ( 0 != ( _pContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) );
	}
	
	/**
	 * jni 退出
	 * @return
	 */
	public static boolean exit() {
		boolean pRet = false;
		try {
			// If the context is null or not an Activity, the exception is caught and the method
			// returns false without exiting.
			Activity activity = (Activity)_pContext;	
			activity.finish();
			System.exit(0);
			pRet = true;
		}
		catch (Exception e) {

		}
		return pRet;
	}
	
	/**
	 * 获取版本号VaerionCode
	 * @return
	 */
	public static int getVersionCode() {
		int vCode = 0;
		if(_pContext != null) {
			PackageManager pm = _pContext.getPackageManager();
			String pn = _pContext.getPackageName();
			try {
				PackageInfo info = pm.getPackageInfo(pn, 0);
				// Stays 0 when there is no context or the package lookup throws
				// NameNotFoundException.
				vCode = info.versionCode;
			}
			catch (PackageManager.NameNotFoundException e) {
			}
		}
		return vCode;
	}
	
	public static String getUtdid() {
		String pRet = "";
		if (_pContext == null) {
			return pRet;
		}
		// An empty string is returned only when no context has been stored.
		pRet = UTDevice.getUtdid(_pContext);
		return pRet;
	}

	/************************************For BBSdk Facebook************************************/
	public static boolean isFacebookInstalled() {
		boolean pRet = false;
		String s_strFacebookPackageName = "com.facebook.katana";
		PackageManager packageManager = _pContext.getPackageManager();
		// Scans every installed package and compares names case-insensitively with
		// s_strFacebookPackageName, stopping at the first match.
		List<PackageInfo> lstPackageInfo = packageManager.getInstalledPackages(0);
		for (int i = 0; i < lstPackageInfo.size(); i++) {
			if (lstPackageInfo.get(i).packageName.equalsIgnoreCase(s_strFacebookPackageName)) {
				pRet = true;
				break;
			}
		}
		return pRet;
	}

	/**
	 * 分享到Facebook
	 */
	public static boolean shareImageToBBGFacebookContent(String param) {
		Log.d("cjl", "doBbgFbShare android:" + param);
		if (_pContext == null) {
			return false;
		}
		boolean pIsOk = false;

		// Returns false without calling the SDK when the package checked by isFacebookInstalled is
		// absent.
		if(!isFacebookInstalled()){
			return pIsOk;
		}

		try {
			JSONObject jsonObject = new JSONObject(param);
			String pImageFilePath = jsonObject.getString("strImageFilePath");
			SDKParams pSDKparams = new SDKParams();
			pSDKparams.put("social_action", "action_facebook_share");
			// The plain path is turned into a file-scheme URI string before it is handed to the
			// SDK.
			String pImageUriStr = Uri.fromFile(new File(pImageFilePath)).toString();
	        pSDKparams.put("facebook_share_image_uri", pImageUriStr);
			// The cast requires the stored context to be an Activity.
			BBGameSdk.defaultSdk().startSocialActivity((Activity) _pContext, pSDKparams);
		} catch (ActivityNullPointerException e) {
			e.printStackTrace();
			return false;
		} catch (JSONException e1) {
			// No share was started, so the method reports false.
			e1.printStackTrace();
			return false;
		}
		// True only means the share activity was started, not that sharing finished.
		pIsOk = true;
		return pIsOk;
	}
	/************************************For BBSdk Facebook************************************/



	public static boolean hasNotchInOppo() {
		boolean result = false;
		if (_pContext == null){
			return result;
		}
		// Reports only whether the package manager lists the named system feature.
		result = _pContext.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
		return result;
	}

	public static boolean hasLiuHaiInVivo(){
		boolean result = false;
		if (_pContext == null){
			return result;
		}
		try {
			Class<?> ftFeatureClass = _pContext.getClassLoader().loadClass("android.util.FtFeature");
			// The method is static, so the class object passed as receiver is ignored; a missing
			// class or method, or any other exception, leaves the result false.
			Method isFeatureSupportMethod = ftFeatureClass.getMethod("isFeatureSupport", int.class);
			//  VIVO_NOTCH = 0x00000020;//是否有凹槽
			result = (boolean) isFeatureSupportMethod.invoke(ftFeatureClass, 0x00000020);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}


    /********************************* 刘海屏调用相关 ******************************/
    public static boolean hasNotchInHuawei(){
		boolean result = false;
		if (_pContext == null){
			return result;
		}
        try {
            // Loaded through the app's class loader; when the class or method does not exist, the
            // exception is caught and false is returned.
            Class<?> HwNotchSizeUtil = _pContext.getClassLoader().loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            result = (boolean) get.invoke(HwNotchSizeUtil);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    /********************************* 刘海屏调用相关 ******************************/


	/********************************* 刘海屏调用相关 ******************************/
	public static boolean hasNotchInXiaoMi() {
		boolean result = false;
		if (_pContext == null){
			return result;
		}

		try {
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class, String.class);
			// The property is read by reflection with "unknown" as the default, so only a value of
			// exactly "1" gives true.
			String flagResult = (String) (get.invoke(c, "ro.miui.notch", "unknown"));
			result = "1".equals(flagResult);

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		return result;
	}
	/********************************* 刘海屏调用相关 ******************************/

	
	private static native void nativeSetContext(final Context pContext, final AssetManager pAssetManager, final String pStrPath);
}
