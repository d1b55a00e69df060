/*
 * Holds fixed constants that describe the SDK build: its name, package, version, build type and
 * time, debug and enabled flags, flavor, and the address of the production log server.
 */
package cn.melbenex.sdk;

/**
 * Defines related information of the SDK
 */
public final class SdkBuildConfig {

    public static final String APP_NAME = "abcsdk";

    public static final String PACKAGE_NAME = "cn.melbenex.sdk";

    public static final String VERSION_NAME = "1.0.10";

    public static final int VERSION_CODE = 1;

    public static final String BUILD_TYPE = "release";

    public static final long BUILD_TIME = 190313101216L;

    public static final boolean DEBUG = false;

    // product environment log server url
    public static final String LOG_URL = "http://sdk-log.example/client/";

    public static final String FLAVOR = "";

    public static final boolean ENABLED = true;

}
