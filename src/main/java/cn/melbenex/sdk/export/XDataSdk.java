/*
 * Public entry point: getInstance hands out XDataSdkImpl.getInstance() typed as IXDataSdk, next to
 * version and build strings.
 */
package cn.melbenex.sdk.export;

import cn.melbenex.sdk.core.XDataSdkImpl;

public class XDataSdk {
	
	public static final String VERSION = "1.0.10";
	public static final String BUILD = "190313101216";
	
    public static IXDataSdk getInstance() {
        return XDataSdkImpl.getInstance();
    }
    
}
