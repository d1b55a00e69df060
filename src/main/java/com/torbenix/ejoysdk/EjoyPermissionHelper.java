package com.torbenix.ejoysdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;

public class EjoyPermissionHelper {

    public static int REQUEST_PERMISSION_CODE = 1337;

    public static int PERMISSION_STATE_SHOW_REQ = 0;

    public static int PERMISSION_STATE_NEVER_SHOW_REQ = 1;


    /**
     * Check permission
     *
     * @param activity   activity
     * @param permission permission to check
     * @return int, The permission check result: either PERMISSION_GRANTED or PERMISSION_DENIED.
     */
    public static int checkPermission(Activity activity, String permission) {
        // This is the result used below API 23; from M on it is replaced by a check that depends
        // on targetSdkVersion.
        int result = ContextCompat.checkSelfPermission(activity, permission);
        // A fallback if the package info lookup fails, which leaves apps treated as targeting
        // pre-M.
        int targetSdkVersion = Build.VERSION_CODES.KITKAT;
        try {
            final PackageInfo info = activity.getPackageManager().getPackageInfo(
                    activity.getPackageName(), 0);
            targetSdkVersion = info.applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // targetSdkVersion >= Android M, we can
            // use Context#checkSelfPermission
            if (targetSdkVersion >= Build.VERSION_CODES.M) {
                result = activity.checkSelfPermission(permission);
            } else {
                // targetSdkVersion < Android M, we have to use PermissionChecker
                result = PermissionChecker.checkSelfPermission(activity, permission);
            }
        }

        return result;
    }

    /**
     * request permission
     *
     * @param activity
     * @param permission permission to request
     * @return PERMISSION_STATE_SHOW_REQ or PERMISSION_STATE_NEVER_SHOW_REQ
     */
    public static int requestPermission(Activity activity, String permission) {
        boolean shouldShowRequestReason = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        // The first time a permission is asked for, shouldShowRequestReason
        // returns false as well, so the stored flag from the last request
        // tells that case apart from "never ask again"
        if (getLastRequestState(permission)
                && !shouldShowRequestReason) {
            // The rationale was shown last time and is now false, so the user chose "never ask
            // again"; no dialog is requested and the caller should offer gotoAppSettings.
            return PERMISSION_STATE_NEVER_SHOW_REQ;
        } else {
            // The flag is stored before the request, so the next call can distinguish a first
            // request from a permanent denial.
            setLastRequestState(permission, shouldShowRequestReason);
            ActivityCompat.requestPermissions(activity, new String[]{permission}, REQUEST_PERMISSION_CODE);
            return PERMISSION_STATE_SHOW_REQ;
        }
    }

    /**
     * go to app settings
     *
     * @param activity
     */
    public static void gotoAppSettings(Activity activity) {
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
        activity.startActivity(intent);
    }

    /**
     * Stores, per permission, the rationale flag seen at the last request,
     * since shouldShowRequestReason is also false the first time a permission is asked for.
     */
    private static String SERVICE_KEY = "EjoySDKPermissionHelper";

    private static boolean getLastRequestState(String permission) {
        return getKey(SERVICE_KEY, permission, false);
    }

    private static void setLastRequestState(String permission, boolean flag) {
        setKey(SERVICE_KEY, permission, flag);
    }

    private static boolean getKey(String service, String key, boolean defaultValue) {
        SharedPreferences s = EjoySDK.getInstance().getCtx().getSharedPreferences(service, Context.MODE_PRIVATE);
        return s.getBoolean(key, defaultValue);
    }

    private static void setKey(String service, String key, boolean value) {
        SharedPreferences s = EjoySDK.getInstance().getCtx().getSharedPreferences(service, Context.MODE_PRIVATE);
        // commit writes synchronously, so the flag is on disk before requestPermissions runs.
        s.edit().putBoolean(key, value).commit();
    }
}
