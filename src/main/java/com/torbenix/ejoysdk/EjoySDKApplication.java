/*
 * Subclasses FTSdkApplication without adding any members.
 */
package com.torbenix.ejoysdk;

import cn.gosdk.app.FTSdkApplication;

public class EjoySDKApplication extends FTSdkApplication {
}
