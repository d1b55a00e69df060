/*
 * Starts the SDK once and hands the single outcome to a listener, whichever of the two arrives
 * first. The result from SDKProxy's init callback and the listener given to setInitListener meet
 * through two static slots: the earlier one is parked, and the later one triggers delivery and
 * clears the slot. isIniting makes repeated init calls do nothing while a run is pending, and it
 * resets once the outcome is delivered.
 */
package com.torbenix.ejoysdk;

import android.app.Activity;

import com.torbenix.unisdk.SDKDelegate;
import com.torbenix.unisdk.SDKProxy;

class EjoysdkInit {
    public interface InitListener {
        void onSuccess();

        void onFailure(int errCode, String errorMsg);
    }

    private static boolean isIniting = false;
    private static InitListener initListener;
    private static InitResult initResult;

    static void setInitListener(InitListener listener) {
        if (null != initResult) {
            if (initResult.isSucc) {
                listener.onSuccess();
            } else {
                listener.onFailure(initResult.errorCode, initResult.errorMsg);
            }
            // Clearing the parked result means that a listener set later waits until a new init
            // delivers.
            initResult = null;
            isIniting = false;
        } else {
            initListener = listener;
        }
    }

    private static void setInitResult(InitResult result) {
        if (null != initListener) {
            if (result.isSucc) {
                initListener.onSuccess();
            } else {
                initListener.onFailure(result.errorCode, result.errorMsg);
            }
            initListener = null;
            isIniting = false;
        } else {
            initResult = result;
        }
    }

    public static class InitResult {
        boolean isSucc;
        int errorCode;
        String errorMsg;
    }

    static void init(Activity activity, SDKDelegate sdkDelegate) {
        if (!isIniting) {
            isIniting = true;

            EjoySysinfo.init(activity);

            SDKProxy.getInstance().init(activity, new com.torbenix.unisdk.InitListener() {
                @Override
                public void onInitSuccess(String jsonString) {
                    InitResult result = new InitResult();
                    result.isSucc = true;
                    setInitResult(result);
                }

                @Override
                public void onInitFailure(String channel, String jsonString) {
                    InitResult result = new InitResult();
                    result.isSucc = false;
                    // A failure always carries errorCode 0; the SDK's JSON string becomes
                    // errorMsg, and channel is not passed on.
                    result.errorCode = 0;
                    result.errorMsg = jsonString;
                    setInitResult(result);
                }
            }, sdkDelegate);
        }
    }
}
