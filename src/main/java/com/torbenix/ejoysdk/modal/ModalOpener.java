/*
 * Opens one modal at a time. While one is showing, a new request is dropped with a warning and its
 * callback never fires; otherwise the callback id, title and option JSON are packed into arguments
 * and the fragment is shown.
 */
package com.torbenix.ejoysdk.modal;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class ModalOpener {

    public static void open(Activity activity, int cbid, String title, String optionString) throws Exception {
        if (ModalDialogFragment.getShowingInstance()!=null) {
            Log.w("EJoySDK", "should not open two modal in the same time");
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("cbid", cbid);
        bundle.putString("title", title);
        bundle.putString("option", optionString);

        ModalDialogFragment df = new ModalDialogFragment();
        df.setArguments(bundle);
        df.show(activity.getFragmentManager(), "Modal DialogFragment");
    }
}
