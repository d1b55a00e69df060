/*
 * Answers device, app and environment queries with small JSONObject replies, reading the context
 * from EjoySDK's instance. Several replies use a single "value" key, and others use keys named per
 * field. Failures inside the try blocks are printed and swallowed, so the reply keeps only the
 * keys set before the failure. The methods that take (JSONObject, byte[]) share one calling shape
 * with the other Ejoy classes. getGoogleAdvertisingId returns something only after init has
 * started a background fetch and that fetch has stored its result in a shared static field.
 */
package com.torbenix.ejoysdk;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.torbenix.ejoysdk.utils.GoogleAdIdClient;
import com.torbenix.ejoysdk.utils.LogUtil;
import com.torbenix.ut.device.UTDevice;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class EjoySysinfo {
    /**
     * Codes reported under "type" by getNetworkType: 0 when there is no usable active network, 1
     * for Wi-Fi, 2 for mobile and 3 for any other transport.
     */
    static final int TYPE_NOT_AVAILABLE = 0;
    static final int TYPE_WIFI = 1;
    static final int TYPE_MOBILE = 2;
    static final int TYPE_UNKNOWN = 3;

    private static final String TAG = "EjoySysinfo";
    /**
     * Holds null until the background lookup started by init succeeds, and stays null if the
     * lookup throws or the context was already collected.
     */
    private static volatile String sGoogleAdvertisingId;

    /**
     * Only starts the advertising-id fetch and returns at once, so the id is not yet ready when
     * this returns.
     */
    public static void init(Context ctx) {
        preloadGoogleAdvertisingId(ctx);
    }

    public static void openUrl(JSONObject params, byte[] buf) {
        try {
            String url = params.getString("url");
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "http://" + url;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            EjoySDK.getInstance().getCtx().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replies {"idfa": ...} with the 32-character upper-case hex string built by getDeviceID;
     * params and buf are not read.
     */
    public static JSONObject idfa(JSONObject params, byte[] buf) {
        JSONObject resp = new JSONObject();
        String idfa = getDeviceID(EjoySDK.getInstance().getCtx());
        try {
            resp.put("idfa", idfa);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resp;
    }

    /**
     * Reads the telephony device id only where it may be allowed: directly before Android M, and
     * from M on only after READ_PHONE_STATE has been granted. A missing permission or any
     * exception leaves deviceId as the empty string.
     */
    public static JSONObject deviceId() {
        JSONObject resp = new JSONObject();
        Context ctx = EjoySDK.getInstance().getCtx();
        String deviceId = "";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                deviceId = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            } catch (Exception ignore) {
            }
        } else {
            if (ctx.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                try {
                    deviceId = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                } catch (Exception ignore) {
                }
            }
        }
        try {
            resp.put("value", deviceId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resp;
    }

    // Pseudo-unique ID: MD5 of build property lengths combined with ANDROID_ID, as upper-case hex
    private static String getDeviceID(Context ctx) {
        // Each build field adds one digit, its length mod 10, after the fixed "35" prefix. A BRAND
        // of "google" (6 chars) adds 6 and a 12-char MODEL adds 2, so the 13 fields give a
        // 15-character string.
        String m_szDevIDShort = "35" + Build.BOARD.length() % 10 + Build.BRAND.length() % 10
                + Build.CPU_ABI.length() % 10 + Build.DEVICE.length() % 10 + Build.DISPLAY.length() % 10
                + Build.HOST.length() % 10 + Build.ID.length() % 10 + Build.MANUFACTURER.length() % 10
                + Build.MODEL.length() % 10 + Build.PRODUCT.length() % 10 + Build.TAGS.length() % 10
                + Build.TYPE.length() % 10 + Build.USER.length() % 10;

        String m_szAndroidID = Settings.Secure.getString(ctx.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        // ANDROID_ID is appended so that devices with matching build data still hash differently
        // when their ANDROID_ID differs.
        String m_szLongID = m_szDevIDShort + m_szAndroidID;

        MessageDigest m = null;
        try {
            m = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Hashes the bytes of the combined string; MD5 yields a 16-byte digest.
        m.update(m_szLongID.getBytes(), 0, m_szLongID.length());
        byte[] p_md5Data = m.digest();

        String m_szUniqueID = new String();
        for (int i = 0; i < p_md5Data.length; i++) {
            // Masking maps the signed byte to 0-255, so 0xAB becomes 171 rather than -85.
            int b = (0xFF & p_md5Data[i]);
            // toHexString drops leading zeros, so 0x0A alone would give "a". The added "0" keeps
            // two characters per byte, which makes 32 in total.
            if (b <= 0xF) {
                m_szUniqueID += "0";
            }
            m_szUniqueID += Integer.toHexString(b);
        }
        // Locale.ENGLISH keeps the upper-casing of a-f independent of the device locale.
        return m_szUniqueID.toUpperCase(Locale.ENGLISH);
    }

    /**
     * glGetString expects to be called on a thread with a current OpenGL ES context.
     */
    public static JSONObject getOpenGLInfo(JSONObject params, byte[] buf) {
        JSONObject resp = new JSONObject();
        try {
            resp.put("version", GLES20.glGetString(GLES20.GL_VERSION));
            resp.put("vendor", GLES20.glGetString(GLES20.GL_VENDOR));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resp;
    }

    /**
     * Reports total RAM under "Total". From Jelly Bean on it comes from
     * ActivityManager.MemoryInfo.totalMem. Earlier it is the second whitespace-separated field of
     * the first /proc/meminfo line, so "MemTotal: 2048000 kB" gives 2048000.
     */
    public static JSONObject getMemory(Context ctx) {
        JSONObject resp = new JSONObject();
        try {
            long total = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                ActivityManager actManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
                actManager.getMemoryInfo(memInfo);
                total = memInfo.totalMem;
            } else {
                String path = "/proc/meminfo";
                String firstLine = null;
                FileReader fr = new FileReader(path);
                BufferedReader reader = new BufferedReader(fr, 8192);
                firstLine = reader.readLine();
                total = Integer.valueOf(firstLine.split("\\s+")[1]).intValue();
                reader.close();
            }
            resp.put("Total", total);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resp;
    }

    /**
     * Width and height are in pixels as the current display metrics report them. "scale" is the
     * density factor, for example 2.0 where one dp spans two pixels.
     */
    public static JSONObject getScreen(JSONObject params, byte[] buf) {
        JSONObject resp = new JSONObject();
        DisplayMetrics metrics = EjoySDK.getInstance().getCtx().getResources().getDisplayMetrics();
        try {
            resp.put("width", metrics.widthPixels);
            resp.put("height", metrics.heightPixels);
            resp.put("scale", metrics.density);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resp;
    }

    /**
     * registerReceiver with a null receiver only returns the last sticky ACTION_BATTERY_CHANGED
     * intent and does not subscribe. If that intent is null, the first getIntExtra throws and the
     * reply keeps the defaults: level 100, scale 100, status 3.
     */
    public static JSONObject getBattery() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = EjoySDK.getInstance().getCtx().registerReceiver(null, ifilter);
        int level = 100;
        int scale = 100;
        int status = 3;
        try {
            // A missing level or scale extra comes back as -1 and is passed through unchanged.
            level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // A missing status extra defaults to NOT_CHARGING and so reports 1.
            status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS,
                    BatteryManager.BATTERY_STATUS_NOT_CHARGING);
            // Folds the BatteryManager codes into 0 for unknown, 1 for discharging or not
            // charging, 2 for charging and 3 for full; any other value is left as read.
            switch (status) {
                case BatteryManager.BATTERY_STATUS_UNKNOWN:
                    status = 0;
                    break;
                case BatteryManager.BATTERY_STATUS_CHARGING:
                    status = 2;
                    break;
                case BatteryManager.BATTERY_STATUS_DISCHARGING:
                case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                    status = 1;
                    break;
                case BatteryManager.BATTERY_STATUS_FULL:
                    status = 3;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        JSONObject resp = new JSONObject();
        try {
            resp.put("level", level);
            resp.put("scale", scale);
            resp.put("status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resp;
    }

    /**
     * Reports one of the TYPE_ codes for the active network. No active network, or one that is not
     * available, gives TYPE_NOT_AVAILABLE.
     */
    public static JSONObject getNetworkType() {
        JSONObject resp = new JSONObject();
        ConnectivityManager connectivityManager = (ConnectivityManager) EjoySDK.getInstance().getCtx().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isAvailable()) {
            int type = TYPE_UNKNOWN;
            // Only mobile and Wi-Fi are told apart; Ethernet, Bluetooth, VPN and other types all
            // give TYPE_UNKNOWN.
            switch (networkInfo.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                    type = TYPE_MOBILE;
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    type = TYPE_WIFI;
                    break;
                default:
                    type = TYPE_UNKNOWN;
            }
            try {
                resp.put("type", type);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                resp.put("type", TYPE_NOT_AVAILABLE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return resp;
    }

    /**
     * Reads the label from the app's own package info; if the lookup fails, the reply has no
     * "value" key.
     */
    public static JSONObject getAppName() {
        JSONObject resp = new JSONObject();
        Context ctx = EjoySDK.getInstance().getCtx();
        PackageManager pm = ctx.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
            String name = pm.getApplicationLabel(packageInfo.applicationInfo).toString();
            resp.put("value", name);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resp;
    }

    /**
     * versionCode is put only after the lookup succeeds, so a failed lookup returns an empty
     * object rather than 0.
     */
    public static JSONObject getAppVersionCode() {
        JSONObject resp = new JSONObject();
        Context ctx = EjoySDK.getInstance().getCtx();
        int versionCode = 0;
        try {
            versionCode = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
            resp.put("value", versionCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resp;
    }

    public static JSONObject getAppVersionName() {
        JSONObject resp = new JSONObject();
        Context ctx = EjoySDK.getInstance().getCtx();
        String versionName = "";
        try {
            versionName = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
            resp.put("value", versionName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resp;
    }

    public static JSONObject getOSVersion() {
        JSONObject resp = new JSONObject();
        try {
            // Null build strings become "" here and in getModel and getBrand, so the "value" key
            // is present.
            resp.put("value", Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resp;
    }

    public static JSONObject getModel() {
        JSONObject resp = new JSONObject();
        try {
            resp.put("value", Build.MODEL == null ? "" : Build.MODEL);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resp;
    }

    public static JSONObject getBrand() {
        JSONObject resp = new JSONObject();
        try {
            resp.put("value", Build.BRAND == null ? "" : Build.BRAND);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resp;
    }

    public static JSONObject getPackageName() {
        JSONObject resp = new JSONObject();
        Context ctx = EjoySDK.getInstance().getCtx();
        try {
            resp.put("value", ctx.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resp;
    }

    /**
     * Delegates to UTDevice with the SDK context; nothing is cached here.
     */
    public static String getUtdid() {
        return UTDevice.getUtdid(EjoySDK.getInstance().getCtx());
    }

    /**
     * Returns what the background fetch stored: null before it finishes or after it fails. Each
     * call logs the value.
     */
    public static String getGoogleAdvertisingId() {
        LogUtil.i(TAG, "google advertising id: " + sGoogleAdvertisingId);
        return sGoogleAdvertisingId;
    }

    private static void preloadGoogleAdvertisingId(Context ctx) {
        // Holding the context weakly keeps the queued task from keeping it alive. If the context
        // has been collected by the time the task runs, nothing is fetched.
        WeakReference<Context> activityWeakReference = new WeakReference<Context>(ctx);
        // Runs on AsyncTask's shared pool so that init returns without waiting for the lookup.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Context ctx = activityWeakReference.get();
                if (null != ctx) {
                    try {
                        GoogleAdIdClient.AdInfo adInfo = GoogleAdIdClient.getAdvertisingIdInfo(ctx);
                        // This is written on a pool thread and read by getGoogleAdvertisingId
                        // on others, so the field is volatile.
                        sGoogleAdvertisingId = adInfo.getId();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
