/*
 * Gathers device, SDK, game and session details into Gson-serializable objects whose exposed
 * fields are written under short keys such as "ve" and "os". Every value is copied at construction
 * from static helpers such as EnvironmentInfo, GameInfo, ChannelInfo and AccountInfo, so the
 * objects are snapshots. getInstance caches one DeviceInfo with a SystemInfo attached as its "ex"
 * payload. AccountInfo.init and ChannelInfo.init therefore have to run before the first
 * getInstance call for their values to appear in the cached instance.
 */
package cn.melbenex.sdk.d.stats;

import android.os.Build;

import cn.melbenex.sdk.core.XDataSdkImpl;
import cn.melbenex.sdk.utils.AppContext;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeviceInfo {

    @Expose
    @SerializedName("ve")
    private String sdkVersion = XDataSdkImpl.getVersion();

    @Expose
    @SerializedName("os")
    private String osName = EnvironmentInfo.getOsName();

    /**
     * Build.VERSION.SDK is the API level as a string, so on API 21 this yields "API Level-21".
     */
    @Expose
    @SerializedName("fr")
    private String apiLevel = "API Level-" + Build.VERSION.SDK;

    @Expose
    @SerializedName("gameId")
    private String gameId = GameInfo.getGameId();

    @Expose
    @SerializedName("src")
    private String source = GameInfo.getBizSrc();

    @Expose
    @SerializedName("country")
    private String country = EnvironmentInfo.getCountry();

    /**
     * A null session id is mapped to empty, so sessionId itself is never null.
     */
    @Expose
    @SerializedName("si")
    private String sessionId = AccountInfo.getSi() == null ? "" : AccountInfo.getSi();

    /**
     * Declared as Object so Gson serializes it by its runtime type; getInstance sets it to a
     * SystemInfo.
     */
    @Expose
    @SerializedName("ex")
    private Object extra;

    public String getSdkVersion() {
        return sdkVersion;
    }

    public String getOsName() {
        return osName;
    }

    public String getApiLevel() {
        return apiLevel;
    }

    public String getGameId() {
        return gameId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getOsVersion() {
        return osName;
    }

    public String getApiLevelText() {
        return apiLevel;
    }

    /**
     * Created lazily by getInstance and guarded by the class lock.
     */
    private static DeviceInfo instance;

    /**
     * Hardware, screen, app-version and sub-channel details, read when the object is created; the
     * version name and code come through AppContext's context.
     */
    public static class SystemInfo {
        @Expose
        @SerializedName("model")
        private String model = Build.MODEL;

        @Expose
        @SerializedName("mf")
        private String manufacturer = Build.MANUFACTURER;

        @Expose
        @SerializedName("resX")
        private String resolutionX = EnvironmentInfo.getScreenWidth();

        @Expose
        @SerializedName("resY")
        private String resolutionY = EnvironmentInfo.getScreenHeight();

        @Expose
        @SerializedName("orient")
        private String orientation = GameInfo.getScreenOrientation();

        @Expose
        @SerializedName("subChannelId")
        private String subChannelId = ChannelInfo.getSubChannelId();

        @Expose
        @SerializedName("dpfr")
        private String osRelease = Build.VERSION.RELEASE;

        @Expose
        @SerializedName("utdid")
        private String utdid = EnvironmentInfo.getUtdid();

        @Expose
        @SerializedName("versionName")
        private String versionName = GameInfo.readAppVersion(AppContext.getContext());

        @Expose
        @SerializedName("versionCode")
        private String versionCode = GameInfo.readVersionCode(AppContext.getContext());

        public String getModel() {
            return model;
        }
    }

    /**
     * Like SystemInfo, but also carries telephony and network identifiers: device id, IMSI,
     * network type and MAC address, plus a mobile field initialized empty.
     */
    public static class PhoneInfo {

        @Expose
        @SerializedName("imei")
        private String imei = EnvironmentInfo.getDeviceId();

        @Expose
        @SerializedName("imsi")
        private String imsi = EnvironmentInfo.getImsi();

        @Expose
        @SerializedName("model")
        private String model = Build.MODEL;

        @Expose
        @SerializedName("mf")
        private String manufacturer = Build.MANUFACTURER;

        @Expose
        @SerializedName("net")
        private String network = EnvironmentInfo.getNetworkType();

        @Expose
        @SerializedName("mobile")
        private String mobile = "";

        @Expose
        @SerializedName("resX")
        private String resolutionX = EnvironmentInfo.getScreenWidth();

        @Expose
        @SerializedName("resY")
        private String resolutionY = EnvironmentInfo.getScreenHeight();

        @Expose
        @SerializedName("mac")
        private String mac = EnvironmentInfo.getMacAddress();

        @Expose
        @SerializedName("orient")
        private String orientation = GameInfo.getScreenOrientation();

        @Expose
        @SerializedName("subChannelId")
        private String subChannelId = ChannelInfo.getSubChannelId();

        @Expose
        @SerializedName("dpfr")
        private String osRelease = Build.VERSION.RELEASE;

        @Expose
        @SerializedName("utdid")
        private String utdid = EnvironmentInfo.getUtdid();

        @Expose
        @SerializedName("versionName")
        private String versionName = GameInfo.readAppVersion(AppContext.getContext());

        @Expose
        @SerializedName("versionCode")
        private String versionCode = GameInfo.readVersionCode(AppContext.getContext());

        public String getNetwork() {
            return network;
        }

        public String getImei() {
            return imei;
        }

        public String getImsi() {
            return imsi;
        }

        public String getMac() {
            return mac;
        }

        public String getModel() {
            return model;
        }
    }

    /**
     * Synchronized, so concurrent first calls share one instance, published with its extra.
     */
    public static synchronized DeviceInfo getInstance() {
        // The instance is built only once, so later calls return the same snapshot, and changes to
        // account, channel or game values after the first call do not reach it.
        if (instance == null) {
            instance = new DeviceInfo();
            instance.extra = new SystemInfo();
        }
        return instance;
    }
}
