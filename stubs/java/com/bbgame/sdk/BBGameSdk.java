/*
 * A singleton keeps registered receivers under its own lock. Each call that declares the exception
 * checks for an activity and prints its parameters, and most calls post an event id to the main
 * looper. There, dispatch copies the receiver list and reflectively invokes every matching
 * annotated method up the receiver's class chain. A one-parameter method gets a ResultModel or the
 * message string, and a no-parameter method gets nothing. submitRoleData and the two open calls
 * post nothing.
 */
package com.bbgame.sdk;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.bbgame.sdk.api.model.ResultModel;
import com.bbgame.sdk.event.SDKEventReceiver;
import com.bbgame.sdk.event.Subscribe;
import com.bbgame.sdk.exception.ActivityNullPointerException;
import com.bbgame.sdk.param.SDKParams;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the BBG vendor SDK (sign-in, billing, social share), which is not part of this
 * project. Each call prints what it gets; answers are events posted on the main thread to the
 * registered receivers' methods annotated {@code @Subscribe(event = N)}. A share succeeds (event 42)
 * when the image it names exists, and fails (event 43) otherwise. Payment answers unpaid
 * (event 8) unless a test itself calls {@link #answerPaidForTest}.
 */
public class BBGameSdk {
    private static final BBGameSdk sdk = new BBGameSdk();

    private final List<SDKEventReceiver> receivers = new ArrayList<>();
    private boolean paidForTest = false;

    public static BBGameSdk defaultSdk() {
        return sdk;
    }

    public synchronized void registerSDKEventReceiver(SDKEventReceiver receiver) {
        if (receiver != null && !receivers.contains(receiver)) {
            receivers.add(receiver);
        }
    }

    public synchronized void unregisterSDKEventReceiver(SDKEventReceiver receiver) {
        receivers.remove(receiver);
    }

    /** Only a test's own call makes the next payments answer paid (event 7). */
    public void answerPaidForTest(boolean paid) {
        paidForTest = paid;
    }

    public void initSdk(Activity activity, SDKParams params) throws ActivityNullPointerException {
        print("initSdk", activity, params);
        post(1, null);
    }

    public void login(Activity activity, SDKParams params) throws ActivityNullPointerException {
        print("login", activity, params);
        post(4, "token-" + UUID.randomUUID());
    }

    public void logout(Activity activity, SDKParams params) throws ActivityNullPointerException {
        print("logout", activity, params);
        post(13, null);
    }

    public void pay(Activity activity, SDKParams params) {
        System.out.println("BBGameSdk pay " + params);
        if (paidForTest) {
            post(7, "paid");
        } else {
            post(8, "payment not completed");
        }
    }

    public void submitRoleData(Activity activity, SDKParams params) {
        System.out.println("BBGameSdk submitRoleData " + params);
    }

    public void openCustomerService(Activity activity, SDKParams params) throws ActivityNullPointerException {
        print("openCustomerService", activity, params);
    }

    public void openAccountCenter(Activity activity, SDKParams params) throws ActivityNullPointerException {
        print("openAccountCenter", activity, params);
    }

    public void startSocialActivity(Activity activity, SDKParams params) throws ActivityNullPointerException {
        print("startSocialActivity", activity, params);
        Object image = params.get("facebook_share_image_uri");
        if (image != null && new File(Uri.parse(image.toString()).getPath()).exists()) {
            post(42, null);
        } else {
            post(43, "no image to share");
        }
    }

    private static void print(String call, Activity activity, SDKParams params) throws ActivityNullPointerException {
        if (activity == null) {
            throw new ActivityNullPointerException(call + ": activity is null");
        }
        System.out.println("BBGameSdk " + call + " " + params);
    }

    private void post(final int event, final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                dispatch(event, message);
            }
        });
    }

    private void dispatch(int event, String message) {
        List<SDKEventReceiver> targets;
        synchronized (this) {
            targets = new ArrayList<>(receivers);
        }
        for (SDKEventReceiver receiver : targets) {
            for (Class<?> c = receiver.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    Subscribe s = m.getAnnotation(Subscribe.class);
                    if (s == null || s.event() != event) {
                        continue;
                    }
                    Class<?>[] types = m.getParameterTypes();
                    Object[] args = new Object[types.length];
                    if (types.length == 1) {
                        args[0] = types[0] == ResultModel.class ? new ResultModel(message) : message;
                    }
                    try {
                        m.setAccessible(true);
                        m.invoke(receiver, args);
                    } catch (ReflectiveOperationException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }
}
