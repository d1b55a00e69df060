/*
 * Forwards getUtdid to the same-named class in the utdid2 package, returning its result.
 */
package com.torbenix.ut.device;

import android.content.Context;

public class UTDevice {
    public static String getUtdid(Context context) {
        return com.torbenix.ta.utdid2.device.UTDevice.getUtdid(context);
    }
}
