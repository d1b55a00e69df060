/*
 * Static entry points that open, close and query the single browser dialog, all based on
 * BrowserDialogFragment's showing instance.
 */
package com.torbenix.ejoysdk.browser;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class BrowserOpener {
    public static void open(Activity context, String url, String injection, String option) throws Exception {
        // A second open while a browser is showing only logs a warning and returns.
        if(BrowserDialogFragment.getShowingInstance() != null) {
            Log.w("EJoySDK", "should not open two webview in the same time");
            return;
        }

        // These keys are the ones BrowserDialogFragment reads in initArguments.
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("injection", injection);
        bundle.putString("option", option);

        BrowserDialogFragment df = new BrowserDialogFragment();
        df.setArguments(bundle);

        df.show(context.getFragmentManager(), "Browser DialogFragment");
    }
    public static void close() throws Exception {
        BrowserDialogFragment df = BrowserDialogFragment.getShowingInstance();
        // dismiss leads to the fragment's onDismiss, which sends the close event and clears the
        // showing instance.
        if(df != null)
            df.dismiss();
    }
    public static boolean isOpened() throws Exception {
        return BrowserDialogFragment.getShowingInstance() != null;
    }
}
