/*
 * Collects device and environment attributes into static fields and turns them into JSON for stat
 * reporting. init first blanks the fields via reset and starts the background advertising-ID
 * lookup. It then fills each attribute, most only when AgaConfig whitelists its key, so the rest
 * stay empty or "0". Most getters return the cached fields; getIp and getNetworkType query
 * NetworkUtil on every call. buildBaseJson and buildFullJson read the getters, so their output
 * reflects whatever init and the background task have stored by the time they run.
 */
package cn.melbenex.sdk.d.stats;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cn.melbenex.library.log.NGLog;
import cn.melbenex.library.thread.TaskExecutor;
import cn.melbenex.library.thread.task.NGRunnable;
import cn.melbenex.library.thread.task.NGRunnableEnum;
import cn.melbenex.library.thread.task.NGRunnablePriority;
import cn.melbenex.sdk.export.AgaConfig;
import cn.melbenex.sdk.export.InitParam;
import cn.melbenex.sdk.utils.AppContext;
import cn.melbenex.sdk.utils.NetworkUtil;
import cn.melbenex.sdk.utils.SimulatorUtil;
import com.torbenix.ejoysdk.utils.GoogleAdIdClient;
import com.torbenix.ut.device.UTDevice;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手机环境属性
 */
public final class EnvironmentInfo {
	/**
	 * JSON keys used by buildBaseJson and buildFullJson; init also passes several of them to
	 * AgaConfig.isFieldInWhiteList to decide which attributes to collect.
	 */
	public final static String deviceIdTypeKey = "deviceIdType";
	public final static String deviceIdKey = "deviceId";
	public final static String imsiKey = "imsi";
	public final static String utdidKey = "utdid";
	public final static String uuidKey = "uuid";
	public final static String osKey = "os";
	public final static String brandKey = "brand";
	public final static String modelKey = "model";
	public final static String frKey = "fr";
	public final static String hwfKey = "hwf";
	public final static String phoneKey = "phone";
	public final static String ipKey = "ip";
	public final static String countryKey = "country";
	public final static String languageKey = "language";
	public final static String longitudeKey = "longitude";
	public final static String latitudeKey = "latitude";
	public final static String timeZoneKey = "timeZone";
	public final static String isSimulatorKey = "isSimulator";
	public final static String uaKey = "ua";
	public final static String resKey = "res";
	public final static String cpuKey = "cpu";
	public final static String netKey = "net";
	public final static String macKey = "mac";
	public final static String ramSizeKey = "ramSize";
	public final static String totalSizeKey = "totalSize";
	public final static String sdcardSizeKey = "sdcardSize";
	public final static String oglVerKey = "oglVer";
    public final static String operatorKey = "operator";
    public final static String iccidKey = "iccid";
    public final static String runIdKey = "runid";
    public final static String timeKey = "time";

    public final static String imeiKey = "imei";
    public final static String gaidKey = "gaid";

    private static final String logTag = "EnvironmentInfo";
    private static NGLog log = NGLog.createNGLog(EnvironmentInfo.class.getName());

    public static String platform = "android";

    private static String deviceId = "";
    /**
     * Written only by the background task in loadAdvertisingId, so until that task succeeds these
     * hold their initial or reset values (reset sets the type to "").
     */
    private static String deviceIdValue ="";
    private static String deviceIdType = "gaid";
    private static String imsi = "";
    /**
     * These initializers apply before init runs; reset then blanks them, and init restores only
     * the ones it is allowed to collect.
     */
    private static String apiLevel = "API Level-" + Build.VERSION.SDK;
    private static String brand = Build.BRAND;
    private static String model = Build.MODEL;
    private static String hardware = Build.HARDWARE;
    private static String phone = "";
    private static String ip = "0:0:0:0";
    private static String country = Locale.getDefault().getCountry();
    private static String language = Locale.getDefault().getLanguage();
    private static String timeZone = "";
    private static String longitude = "0.0";
    private static String latitude = "0.0";
    private static String simInfo = "";
    private static String simOperator = "";
    private static String macAddress = "";
    private static String userAgent = "";
    private static String cpuAbi = "";
    private static String ramSize = "";
    private static String totalSize = "0";
    private static String sdcardSize = "0";
    private static String openGlVersion = "";
    private static final String osName = EnvironmentInfo.platform;
    private static String screenWidth = "0";
    private static String screenHeight = "0";
    private static String resolution = "";
    private static String utdid = "";
    /**
     * Generated once when the class loads; reset does not clear it, so it stays the same for the
     * whole process.
     */
    private static String uuid = UUID.randomUUID().toString();

	/**
	 * 获取设备ID
	 * @return
	 */
	public static String getDeviceId() {
		return deviceId;
	}

	/**
	 * 获取设备ID类型和设备ID
	 * @return
	 */
	public static Pair<String,String> getDeviceIdPair(){
		return new Pair<String,String>(deviceIdType, deviceIdValue);
	}

	/**
	 * 获取SIM卡的IMSI
	 * @return
	 */
	public static String getImsi() {
        return imsi;
	}

	/**
	 * 获取操作系统版本号
	 * @return
	 */
	public static String getApiLevel() {
		return apiLevel;
	}

	/**
	 * 获取Build.BRAND
	 * @return
	 */
	public static String getBrand() {
		return brand;
	}

	/**
	 * 获取手机型号
	 * @return
	 */
	public static String getModel() {
		return model;
	}

	/**
	 * 获取手机硬件信息
	 * @return
	 */
	public static String getHardware() {
		return hardware;
	}

	/**
	 * 获取手机号码
	 * @return
	 */
	public static String getPhone() {
		return phone;
	}

	/**
	 * 获取IP
	 * @return
	 */
	public static String getIp() {
        // Re-queried on every call, and the cached field is overwritten with the fresh address.
        ip = NetworkUtil.getIpAddress();
		return ip;
	}

	/**
	 * 获取国家
	 * @return
	 */
	public static String getCountry() {
		return country;
	}

	/**
	 * 获取当前语言
	 * @return
	 */
	public static String getLanguage() {
		return language;
	}

	/**
	 * 获取时区信息
	 * @return
	 */
	public static String getTimeZone() {
		return timeZone;
	}

	/**
	 * 获取经度
	 * @return
	 */
	public static String getLongitude(Context context) {
		return longitude;
	}

	/**
	 * 获取纬度
	 * @return
	 */
	public static String getLatitude(Context context) {
		return latitude;
	}

	/**
	 * 获取SIM卡信息
	 * @return
	 */
	public static String getSimInfo() {
		return simInfo;
	}

    /**
     * 获取SIM卡运营商
     * @return
     */
    public static String getSimOperator(){
        return simOperator;
    }

	private static void loadSimOperator(Context mContext) {
		try {
			TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			// Any exception is swallowed, leaving the operator at its reset value "".
			if (tm != null){
                simOperator = tm.getSimOperator();
            }
		} catch (Exception e) {
			// NO-OP
		}
	}

	private static int getMajorGlVersion(int glEsVersion) {
		// Keeps the upper 16 bits of the packed GL ES version, e.g. 0x00030002 becomes 3.
		return ((0xffff0000 & glEsVersion) >> 16);
	}
	
	/**
	 * 获取mac地址
	 * @return
	 */
	public static String getMacAddress() {
		return macAddress;
	}

    /**
     * 获取User_Agent信息
     *
     * @return
     */
    public static String getUserAgent(){
        return userAgent;
    }

	/**
     * 获取mac地址，Android M及以上从网络接口读取
	 * @param mContext
	 * @return
	 */
	public static String readMacAddress(Context mContext) {
		String macAddress = "";
        // From Android M the address comes from the network interfaces; older versions ask
        // WifiManager.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            macAddress = readInterfaceMacAddress(mContext);
        }else {
            try {
                WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                // A failure here is only logged, and the method returns "".
                macAddress = wifiInfo.getMacAddress();
            } catch (Exception e) {
                log.e(EnvironmentInfo.logTag, "getMACAddress failed:" + e.getMessage());
            }
        }

		return macAddress;
	}

    @TargetApi(Build.VERSION_CODES.M)
    private static String readInterfaceMacAddress(Context mContext){
        String macAddress = EnvironmentInfo.getInterfaceMacAddress("wlan0");
        // Falls back to the wired interface only when wlan0 yields no address.
        if (TextUtils.isEmpty(macAddress)){
            macAddress = EnvironmentInfo.getInterfaceMacAddress("eth0");
        }
        return macAddress;
    }

    /**
     * 获取mac地址
     *
     * @return 返回"00:10:fa:6e:38:4a"这样的mac地址
     */
    public static String getInterfaceMacAddress(String networkInterfaceName) {
        String macAddress = "";
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                // An empty interface name matches the first interface in the list.
                if (TextUtils.isEmpty(networkInterfaceName) || intf.getName().equalsIgnoreCase(networkInterfaceName)) {
                    byte[] mac = intf.getHardwareAddress();
                    // Returns "" straight away if the matching interface has no hardware address,
                    // without looking at later interfaces.
                    if(mac == null)
                        return "";

                    StringBuilder buf = new StringBuilder();
                    for (byte aMac : mac) {
                        int b = aMac & 0xff;
                        // Pads single hex digits, e.g. byte 0x0a becomes b=10, 10/16==0, so "0"
                        // plus "a" gives "0a:".
                        if (b / 16 == 0) {
                            buf.append(0);
                        }
                        buf.append(Integer.toHexString(b)).append(":");
                    }
                    if (buf.length() > 0) {
                        // Drops the trailing colon after the last byte.
                        buf.deleteCharAt(buf.length() - 1);
                    }
                    return buf.toString();
                }
            }
        } catch (Exception ex) {
            log.e(EnvironmentInfo.logTag, "getMACAddress failed:" + ex.getMessage());
        }

        return macAddress;
    }

    /**
     * 获取网络类型
     * @return
     */
	public static String getNetworkType() {

        // Returns "" when no application context is set yet.
        return AppContext.getContext() != null ? NetworkUtil.getNetworkType(AppContext.getContext()).getName() : "";
	}

	/**
	 * 获取CPU信息
	 * @return
	 */
	public static String getCpuAbi() {
		return cpuAbi;
	}

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void loadCpuAbi(){
        // Starts from the legacy CPU_ABI so there is a value even if neither branch below finds
        // one.
        cpuAbi = Build.CPU_ABI;
        if (Build.VERSION.SDK_INT >= 21) {
            String[] abis = Build.SUPPORTED_ABIS;
            if (abis != null && abis.length > 0) {
                // On API 21+ the first entry of SUPPORTED_ABIS is the preferred ABI and replaces
                // the fallback.
                cpuAbi = abis[0];
            }
        } else {
            // Starting with "" lets the loop enter once; it ends when readLine returns null at end
            // of file.
            String str = "";
            BufferedReader localBufferedReader = null;
            String filePath = "/proc/cpuinfo";
            try {
                FileReader fr = new FileReader(filePath);
                localBufferedReader = new BufferedReader(fr);
                while ((str != null)) {
                    if (str.contains("Hardware")) {
                        // Takes the text after the first colon, e.g. "Hardware : Qualcomm" gives "
                        // Qualcomm", leading space included.
                        cpuAbi = str.split(":")[1];
                        break;
                    }
                    if (str.contains("model name")) {
                        cpuAbi = str.split(":")[1];
                        break;
                    }

                    str = localBufferedReader.readLine();
                }
            } catch (Throwable t) {
                log.e(t);
            } finally {
                if (localBufferedReader != null) {
                    try {
                        localBufferedReader.close();
                    } catch (IOException e) {
                        log.e(e);
                    }
                }
            }
        }
    }
	

	/**
	 * 获取总的内存大小
	 * @return
	 */
	public static String getRamSize() {
		return ramSize;
	}

    private static void loadDataDirSize(){
        try {
            // Get the data directory.
           File data = Environment.getDataDirectory();
            // Estimate data usage
            StatFs stats = new StatFs(data.getPath());
            // Example: 4096-byte blocks times 12,000,000 blocks gives 49,152,000,000 bytes, and
            // shifting by 20 gives 46875 MB.
            long blockSize = stats.getBlockSize();
            long totalBlocks = stats.getBlockCount();

            // Total size in MB
            long spaceAvail = blockSize * totalBlocks;
            spaceAvail >>= 20;

            totalSize = Long.toString(spaceAvail);
        } catch (Exception e) {
           log.e(e);
        }
    }
	
	/**
	 * 获取Sdcard的大小
	 * @return
	 */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static void loadSdcardSize() {
		try {
			long totalSDCardSize = 0L;

			// Set to "0" first so that an exception below leaves "0" rather than an earlier value.
			sdcardSize = "0";

            File dataDir = Environment.getExternalStorageDirectory();
            if (dataDir != null) {
                StatFs dataStatFs = new StatFs(dataDir.getPath());

                long dataBlockSize;
                long dataBlocks;
                // From API 18 the long getters are used; older versions use the int getters.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    dataBlockSize = dataStatFs.getBlockSizeLong();
                    dataBlocks = dataStatFs.getBlockCountLong();
                } else {
                    dataBlockSize = dataStatFs.getBlockSize();
                    dataBlocks = dataStatFs.getBlockCount();
                }

                totalSDCardSize = dataBlockSize * dataBlocks;
                // Shifting right by 20 converts bytes to MB, rounding down.
                totalSDCardSize >>= 20;
            }

			sdcardSize = Long.toString(totalSDCardSize);
		} catch (Exception e) {
			log.e(e);
		}
	}
	
	private static String readTotalRam(final Context context) {
		float floatTotalRam = 0F;
        String filePath = "/proc/meminfo";// 系统内存信息文件
        String lineString = null;
        try {
            FileReader fileReader = new FileReader(filePath);
            BufferedReader localBufferedReader = new BufferedReader(fileReader, 8192);
            // 获取meminfo第一行，系统总内存大小
            String firstLine = localBufferedReader.readLine();
            if (!TextUtils.isEmpty(firstLine)) {
                // The first line looks like "MemTotal:  3884592 kB", so token [1] is the kB count.
                lineString = firstLine.split("\\s+")[1];
            }
            localBufferedReader.close();
        } catch (Exception e) {
            log.e(e);
        }

        int intTotalRam=0;
        if (lineString != null){
            // Example: 3884592 / 1024 = 3793.55, rounded up to 3794 MB.
            floatTotalRam = Float.valueOf(lineString) / 1024;
            intTotalRam = (int) Math.ceil(floatTotalRam);
        }

        return String.valueOf(intTotalRam);
	}

	/**
	 * 获取数据分区的大小
	 * @return
	 */
	public static String getTotalSize() {
		return totalSize;
	}

	/**
	 * 获取Sdcard的大小
	 * @return
	 */
	public static String getSdcardSize() {
		return sdcardSize;
	}

	/**
	 * 获取OpenGl 版本
	 * @return
	 */
	public static String getOpenGlVersion() {
		return openGlVersion;
	}

	private static int readOpenGlVersion(final Context context) {
		// Stays 1 when no entry describes the GL ES version or that entry leaves it undefined.
		int glEsVersion = 1;
		try {
			PackageManager pm = context.getPackageManager();
			FeatureInfo[] infoArr = pm.getSystemAvailableFeatures();
			if (infoArr != null && infoArr.length > 0) {
				for (FeatureInfo info : infoArr) {
					// The system feature with no name carries the GL ES version; the search stops
					// at the first such entry.
					if (info.name == null) {
						glEsVersion = (info.reqGlEsVersion != FeatureInfo.GL_ES_VERSION_UNDEFINED)
								? getMajorGlVersion(info.reqGlEsVersion)
								: glEsVersion;
						break;
					}
				}
			}
		} catch (Throwable t) {
			log.w(t);
		}

		return glEsVersion;
	}

	/**
	 * 获取OS
	 * @return
	 */
	public static String getOsName() {
		return osName;
	}

	/**
	 * 屏幕宽度
	 * @return
	 */
	public static String getScreenWidth() {
		return screenWidth;
	}

	/**
	 * 屏幕高度
	 * @return
	 */
	public static String getScreenHeight() {
		return screenHeight;
	}

	/**
	 * 返回分辨率，如 800*480
	 * @return
	 */
	public static String getResolution() {
		return resolution;
	}

	/**
	 * 获取utdid
	 * @return
	 */
	public static String getUtdid() {
        return utdid;
	}

	/**
	 * 返回Uuid
	 * @return
	 */
	public static String getUuid() {
		if (TextUtils.isEmpty(uuid)){
			// Regenerates only if the value is empty, so callers always get a UUID string.
			uuid = UUID.randomUUID().toString();
		}
		return uuid;
	}

    /**
     * 异步获取广告ID(gaid)
     */
	public static void loadAdvertisingId(){
        // Runs on the executor's network queue, so init returns before the ID is known and
        // buildBaseJson may still see the reset values.
        TaskExecutor.executeTask(new NGRunnable(NGRunnableEnum.NETWORK, NGRunnablePriority.HIGHER) {
            @Override
            public void run() {
                try{
                    GoogleAdIdClient.AdInfo mAdInfo = GoogleAdIdClient.getAdvertisingIdInfo(AppContext.getContext());
                    deviceIdValue = mAdInfo.getId();
                    deviceIdType = "gaid";
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });
	}
	
	/**
	 * 重置这些属性
	 */
    private static void reset() {
        // Clears collected attributes so fields skipped by the whitelist in init end up empty or
        // "0"; uuid and the screen size are not touched.
        utdid = "";
        timeZone = "";
        deviceIdValue ="";
        deviceIdType =  "";
        deviceId = "";
        imsi = "";
        apiLevel = "";
        brand = "";
        macAddress = "";
        model = "";
        hardware = "";
        cpuAbi = "";
        sdcardSize = "0";
        simInfo = "";
        openGlVersion = "";
        simOperator = "";
        ramSize = "0";
        resolution = "";
        phone = "";
        totalSize = "0";
        language = "";
        country = "";
        latitude = "0.0";
        longitude = "0.0";
        ip = "0:0:0:0";
        utdid = "";
        userAgent = "";
    }


    /**
     * 初始化设备信息
     */
    public static void init(Context mContext,InitParam initParam,AgaConfig agaConfig){
        // reset must come first; otherwise values from an earlier init would survive for fields
        // that are no longer whitelisted.
        reset();
        loadAdvertisingId();//获取Google广告ID
        // utdid and time zone are read before the Context check, so they are set even when init
        // returns early.
        utdid = UTDevice.getUtdid(AppContext.getApplicationContext()); //获取utdid
        timeZone = TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
        if (!TextUtils.isEmpty(timeZone)) {
            // Replaces the Chinese-locale label for Greenwich Mean Time with "GMT".
            timeZone = timeZone.replace("格林尼治标准时间", "GMT");
        }
        // With no Context the remaining fields keep their reset values and the problem is reported
        // as a stat event.
        if(mContext == null){
            StatInfoReporter.reportStatInfo("AccountInfo", "InitParam is null");
            return;
        }

        if(agaConfig.isFieldInWhiteList(imeiKey)) {
        }
        userAgent = readUserAgent(AppContext.getContext());//获取user-agent
        if(agaConfig.isFieldInWhiteList(frKey)) {
            apiLevel = "API Level-" + Build.VERSION.SDK; //获取系统版本号
        }
        if(agaConfig.isFieldInWhiteList(brandKey)) {
            brand = Build.BRAND; //获取手机品牌
        }
        if(agaConfig.isFieldInWhiteList(modelKey)) {
            model = Build.MODEL; // 手机型号
        }
        if(agaConfig.isFieldInWhiteList(hwfKey)) {
            hardware = Build.HARDWARE; //手机硬件
        }
        if(agaConfig.isFieldInWhiteList(cpuKey)) {
            loadCpuAbi();// CPU 版本号
        }
        if(agaConfig.isFieldInWhiteList(macKey)) {
            macAddress = readMacAddress(mContext); // 获取手机mac地址
        }
        if(agaConfig.isFieldInWhiteList(sdcardSizeKey)) {
            loadSdcardSize(); // SD卡大小
        }

        // OpenGL version, user agent and language are collected whatever the whitelist says.
        openGlVersion = Integer.toString(readOpenGlVersion(mContext));//OpenGL 版本
        if(agaConfig.isFieldInWhiteList(operatorKey)) {
            loadSimOperator(mContext); // SIM卡运营商
        }

        if(agaConfig.isFieldInWhiteList(ramSizeKey)) {
            ramSize = readTotalRam(mContext); // 内存大小
        }
        // The "availRamSize" key controls the data partition size, which is stored as totalSize.
        if(agaConfig.isFieldInWhiteList("availRamSize")) {
            loadDataDirSize(); // 系统中数据分区的大小
        }
        if(agaConfig.isFieldInWhiteList(countryKey)) {
            country = Locale.getDefault().getCountry();//国家信息
        }
        // Reads the language from AppContext's configuration rather than from mContext or
        // Locale.getDefault.
        language = AppContext.getContext().getResources().getConfiguration().locale.getLanguage();
        // 屏幕分辩率，较长的一边作为宽度
        int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
        // The longer side is stored as the width, e.g. 1080x2340 pixels gives width "2340", height
        // "1080", resolution "2340*1080".
        if (screenWidth >= mContext.getResources().getDisplayMetrics().heightPixels) {
            EnvironmentInfo.screenWidth = String.valueOf(screenWidth);
            EnvironmentInfo.screenHeight = String.valueOf(mContext.getResources().getDisplayMetrics().heightPixels);
        } else {
            EnvironmentInfo.screenWidth = String.valueOf(mContext.getResources().getDisplayMetrics().heightPixels);
            EnvironmentInfo.screenHeight = String.valueOf(screenWidth);
        }
        EnvironmentInfo.resolution = EnvironmentInfo.screenWidth + "*" + EnvironmentInfo.screenHeight; // 屏幕分辩率
    }

    /**
     * 获取userAgent
     * @return
     */
    private static String readUserAgent(Context ctx) {
        String userAgent;
        // Below KitKat a WebView is built to read its settings' user agent; from KitKat the static
        // default is read without creating one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            WebView webview = new WebView(ctx);
            WebSettings webSettings = webview.getSettings();
            userAgent = webSettings.getUserAgentString();
        } else {
            userAgent = WebSettings.getDefaultUserAgent(ctx);
        }
        return userAgent;
    }

    /**
     *  基础json
     * @return
     */
    public JSONObject buildBaseJson(){
        JSONObject jObj = new JSONObject();
        try {
            Pair<String,String> deviceInfo = getDeviceIdPair();
            jObj.put(EnvironmentInfo.deviceIdTypeKey, deviceInfo.first);  //获取设备信息
            jObj.put(EnvironmentInfo.deviceIdKey, deviceInfo.second);
            jObj.put(EnvironmentInfo.utdidKey, getUtdid());
            // The "uuid" field carries AccountInfo.getSi(), not this class's getUuid().
            jObj.put(EnvironmentInfo.uuidKey, AccountInfo.getSi());
            jObj.put(EnvironmentInfo.osKey, getOsName()); //操作系统
        } catch (JSONException e) {
        }
        // A JSONException is swallowed, so fields put before it remain and later ones are missing.
        return jObj;
    }
    /**
     * 完整json
     * @return
     */
    public JSONObject buildFullJson() {
        // Starts from the base JSON, so the full JSON includes the device ID fields as well.
        JSONObject jObj = buildBaseJson();
        try {
            jObj.put(EnvironmentInfo.brandKey, getBrand()); //手机品牌
            jObj.put(EnvironmentInfo.modelKey, getModel()); // 获取手机型号
            jObj.put(EnvironmentInfo.frKey, getApiLevel()); //操作系统版本号
            jObj.put(EnvironmentInfo.resKey, getResolution());
            jObj.put(EnvironmentInfo.cpuKey, getCpuAbi());
            jObj.put(EnvironmentInfo.ramSizeKey, getRamSize()); // 内存大小
            jObj.put(EnvironmentInfo.totalSizeKey, getTotalSize());
            jObj.put(EnvironmentInfo.sdcardSizeKey, getSdcardSize());
            jObj.put(EnvironmentInfo.oglVerKey, getOpenGlVersion()); //OpenGL 版本号
            jObj.put(EnvironmentInfo.netKey, getNetworkType()); //网络类型
            jObj.put(EnvironmentInfo.macKey, getMacAddress());
            jObj.put(EnvironmentInfo.imsiKey, getImsi()); // SIM
            jObj.put(EnvironmentInfo.phoneKey, getPhone());
            jObj.put(EnvironmentInfo.hwfKey, getHardware());
            // getIp queries the current address rather than a value cached by init.
            jObj.put(EnvironmentInfo.ipKey, getIp());
            jObj.put(EnvironmentInfo.countryKey, getCountry());
            jObj.put(EnvironmentInfo.languageKey, getLanguage());
            jObj.put(EnvironmentInfo.longitudeKey, getLongitude(AppContext.getContext()));
            jObj.put(EnvironmentInfo.latitudeKey, getLatitude(AppContext.getContext()));
            jObj.put(EnvironmentInfo.timeZoneKey, getTimeZone());
            // Stored as the string "true" or "false".
            jObj.put(EnvironmentInfo.isSimulatorKey, String.valueOf(SimulatorUtil.isSimulator())); // 获取当前设备是否为模拟器信息
            jObj.put(EnvironmentInfo.uaKey, getUserAgent());
        } catch (JSONException e) {
            // No-OP
        }

        return jObj;
    }

}
