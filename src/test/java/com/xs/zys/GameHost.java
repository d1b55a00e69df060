package com.xs.zys;

import android.content.Intent;
import android.media.MediaRecorder;

import com.bbgame.sdk.BBGameSdk;
import com.torbenix.ejoysdk.EjoySDK;
import com.torbenix.ejoysdk.LuaCall;
import com.torbenix.unisdk.jf.XDataEngine;
import com.torbenix.unisdk.jf.XDataStateMachine;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Does the host's part for tests: starts the game's activity the way Android does, with the
 * singletons of an earlier start cleared, and keeps what the game printed (Unity messages, native
 * calls and the stand-ins' lines).
 */
public final class GameHost {
    /**
     * Kept so the tee can still print to the console after System.out is replaced.
     */
    private static final PrintStream ORIGINAL_OUT = System.out;
    private static ByteArrayOutputStream captured = new ByteArrayOutputStream();

    private GameHost() { }

    public static ActivityController<ZysMainActivity> start(Intent intent) {
        // Static state of an earlier start is cleared, so each start acts like a new process.
        reset("com.xs.zys.ZysMainActivity", "_activity", null);
        reset("com.torbenix.ejoysdk.EjoySDK", "_gSDK", null);
        reset("com.torbenix.unisdk.SDKProxy", "_sdkProxy", null);
        reset("com.torbenix.ejoysdk.EjoysdkInit", "isIniting", false);
        reset("com.torbenix.ejoysdk.EjoysdkInit", "initListener", null);
        reset("com.torbenix.ejoysdk.EjoysdkInit", "initResult", null);
        reset("com.torbenix.ejoysdk.utils.LogUtil", "sOpen", false);
        reset("com.torbenix.unisdk.bbgame.VendorSDK", "isLuaInitFinish", false);
        reset("com.torbenix.unisdk.bbgame.VendorSDK", "eventList", new ArrayList<>());
        try { // the BBG stand-in lives as long as the process: drop the receivers of earlier starts
            Field receivers = BBGameSdk.class.getDeclaredField("receivers");
            receivers.setAccessible(true);
            ((List<?>) receivers.get(BBGameSdk.defaultSdk())).clear();
            BBGameSdk.defaultSdk().answerPaidForTest(false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        try { // the JF engine lives as long as the process: each start gets a new state machine
            Constructor<XDataStateMachine> make = XDataStateMachine.class.getDeclaredConstructor(String.class);
            make.setAccessible(true);
            // A new machine each start, so no state carries over from a destroyed activity.
            XDataStateMachine machine = make.newInstance("xdata");
            // Started before it is installed.
            machine.start();
            Field field = XDataEngine.class.getDeclaredField("mXDataStateMachine");
            field.setAccessible(true);
            field.set(XDataEngine.getInstance(), machine);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // A new buffer each start, so output() holds only what was printed since then.
        captured = new ByteArrayOutputStream();
        // Autoflush, so output() sees each line as soon as it is printed.
        System.setOut(new PrintStream(new TeeStream(), true));
        // setup() takes the activity through create, start and resume, as Android does on launch.
        ActivityController<ZysMainActivity> game = Robolectric.buildActivity(ZysMainActivity.class, intent).setup();
        // Unity's helpers that take the activity when their class loads, as on a fresh process
        reset("com.xs.zys.SDKController", "_activity", game.get());
        reset("com.xs.zys.utils.AppUtils", "mActivity", game.get());
        reset("com.xs.zys.utils.ObbFileUtil", "_expansionFiles", null);
        return game;
    }

    /** Everything printed since the last start. */
    public static String output() {
        System.out.flush();
        return captured.toString();
    }

    /** The callbacks queued for Lua, oldest first, as "type id msg", taken as Lua takes them. */
    public static List<String> luaQueue() {
        List<String> ret = new ArrayList<>();
        EjoySDK.LuaCallbackAction action;
        // tick() returns null once the queue is empty.
        while ((action = LuaCall.tick()) != null) {
            ret.add(action.cb_type + " " + action.cbid + " " + action.msg);
        }
        return ret;
    }

    /**
     * Static fields only: the value is set with a null target.
     */
    public static void reset(String className, String field, Object value) {
        try {
            Field f = Class.forName(className).getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A device's recorder: it refuses a sampling rate that is not positive, and its stop fails
     * when it was not started or no audio was written.
     */
    @Implements(MediaRecorder.class)
    public static class DeviceRecorder extends ShadowMediaRecorder {
        @Implementation
        protected void setAudioSamplingRate(int rate) {
            if (rate <= 0) throw new IllegalArgumentException("Audio sampling rate is not positive");
            super.setAudioSamplingRate(rate);
        }

        @Implementation
        protected void stop() {
            if (getState() != STATE_RECORDING || new File(getOutputPath()).length() == 0) throw new RuntimeException("stop failed.");
            super.stop();
        }
    }

    private static final class TeeStream extends java.io.OutputStream {
        @Override
        public void write(int b) {
            // Every byte goes to both the buffer and the console.
            captured.write(b);
            ORIGINAL_OUT.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) {
            captured.write(b, off, len);
            ORIGINAL_OUT.write(b, off, len);
        }
    }
}
