package com.torbenix.ejoysdk.browser;

import android.content.Context;

/**
 * Size conversions for the browser's views, rounded to the nearest pixel.
 */
class BrowserUtils {
    static int dp2px(Context context, float dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel. Example: 3 dp at density 1.5
        // gives 4.5 + 0.5 = 5 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5F);
    }

    static int sp2px(Context context, float sp) {
        return (int) (sp * context.getResources().getDisplayMetrics().scaledDensity + 0.5F);
    }
}
