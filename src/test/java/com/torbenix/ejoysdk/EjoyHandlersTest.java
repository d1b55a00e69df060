/*
 * Tests the permission, timer, modal and media handlers by calling them through LuaCall on a
 * freshly started ZysMainActivity. A permission check runs in stages: the handler shows its own
 * explanation dialog, then starts GrantActivity, whose system request the test answers by hand
 * with answer(). A lasting refusal leads to a second dialog that opens the app's settings page.
 * Most replies reach the Lua queue after the main looper runs; timers fire in real time and are
 * polled, and media tasks run inline through an overridden AsyncTask executor.
 */
package com.torbenix.ejoysdk;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.torbenix.ejoysdk.grant.GrantActivity;
import com.torbenix.ejoysdk.grant.GrantCallback;
import com.torbenix.ejoysdk.grant.GrantManager;
import com.xs.zys.GameHost;
import com.xs.zys.ZysMainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Lua's CHECK_PERMISSION, TIMER_ONCE, MODAL_OPEN and MEDIA_* calls, made through LuaCall as Lua makes them. */
@RunWith(RobolectricTestRunner.class)
public class EjoyHandlersTest {
    private static final String MIC = Manifest.permission.RECORD_AUDIO;
    /**
     * Controller for the lifecycle moves (pause, stop, restart, recreate) that some handlers must
     * survive; activity is its current instance.
     */
    private ActivityController<ZysMainActivity> game;
    private ZysMainActivity activity;

    @Before
    public void startGame() {
        game = GameHost.start(new Intent());
        activity = game.get();
        // Drops the callbacks queued at startup so each test's exact-list asserts see only its own
        // replies.
        GameHost.luaQueue();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the most recently shown dialog, failing if its message differs, which is how tests
     * tell the explanation and settings dialogs apart.
     */
    private static AlertDialog dialog(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    /**
     * Idles after the click so work the button's listener posts has run before the next assert.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /** Lua asks; the player reads the explanation, then refuses the system's dialog, maybe for good. */
    private void refuse(int cbid, String params, boolean forGood) {
        LuaCall.async_call("CHECK_PERMISSION", cbid, params, null);
        idle();
        // Accepting the explanation is what makes the handler start GrantActivity.
        click(dialog("For voice chat"), BUTTON_POSITIVE);
        // The rationale flag is set before the denial is delivered: true keeps the refusal
        // ordinary, while false after a denial is the platform's sign of a "don't ask again"
        // refusal.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(MIC, !forGood);
        answer(false);
    }

    /** The player answers the system's dialog that GrantActivity asked for. */
    private void answer(boolean grant) {
        // The intent the handler started is taken from the activity, and GrantActivity is built
        // from it by hand.
        Intent request = shadowOf(activity).getNextStartedActivity();
        GrantActivity grantActivity = Robolectric.buildActivity(GrantActivity.class, request).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(grantActivity).getLastRequestedPermission();
        // The request must name only the microphone permission.
        assertArrayEquals(new String[] {MIC}, asked.requestedPermissions);
        if (grant) {
            // The grant is recorded before the result is delivered, so later permission checks
            // agree with it.
            shadowOf(activity.getApplication()).grantPermissions(MIC);
        }
        grantActivity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // GrantActivity finishes itself once it has passed on the result.
        assertTrue(grantActivity.isFinishing());
        idle();
    }

    /**
     * Takes the next started intent, so it must be the settings one: the app details page for this
     * package.
     */
    private void assertSettingsOpened() {
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.bbgame.cayshgp.hk", settings.getDataString());
    }

    @Test
    public void checkPermissionAsksExplainsAndSendsToSettings() throws Exception {
        LuaCall.async_call("CHECK_PERMISSION", 1, "{title:'Mic'}", null); // no permissions: no reply
        List<String> camera = new ArrayList<>(); // never asked for yet: refused, but not for good
        // The callback runs synchronously: its result is asserted right after the call.
        GrantManager.checkPermissions(activity, new String[] {Manifest.permission.CAMERA}, new GrantCallback() {
            public void onGranted(String p) { camera.add("granted"); }
            public void onDeny(String p) { camera.add("deny"); }
            public void onDenyNeverAsk(String p) { camera.add("never ask"); }
        });
        assertEquals("[deny]", camera.toString());
        String params = "{permissions:['" + MIC + "'], title:'Mic', msg:'For voice chat',"
                + " okBtn:'Ask', cancelBtn:'No', msgGoSet:'Turn it on in settings', okBtnGoSet:'Go'}";
        // An ordinary refusal shows the explanation again; declining it answers ret "0".
        refuse(2, params, false);
        click(dialog("For voice chat"), BUTTON_NEGATIVE);
        assertEquals("[ASYNC_CALL 2 {\"ret\":\"0\"}]", GameHost.luaQueue().toString());

        // A lasting refusal offers settings instead; accepting opens the app details page.
        refuse(3, params, true);
        click(dialog("Turn it on in settings"), BUTTON_POSITIVE);
        assertSettingsOpened();
        shadowOf(activity.getApplication()).grantPermissions(MIC);
        // Granting in settings sends no reply by itself; ret "1" comes when the activity resumes
        // and the check is made again.
        assertTrue(GameHost.luaQueue().isEmpty());
        game.pause().resume();
        idle();
        assertEquals("[ASYNC_CALL 3 {\"ret\":\"1\"}]", GameHost.luaQueue().toString());

        // With the permission held, the check answers "1" without any dialog.
        LuaCall.async_call("CHECK_PERMISSION", 4, params, null);
        idle();
        assertEquals("[ASYNC_CALL 4 {\"ret\":\"1\"}]", GameHost.luaQueue().toString());
        LuaCall.invoke("GOTO_APPLICATION_SETTINGS", "{}", null);
        assertSettingsOpened();
    }

    @Test
    public void timerOnceRepliesAfterItsInterval() throws Exception {
        // Timers run on real time rather than the looper, so the test polls for up to 100 × 50 ms
        // = 5 s.
        long start = System.currentTimeMillis();
        LuaCall.async_call("TIMER_ONCE", 5, "{interval:1}", null);
        // In milliseconds that is 2,500,000,000, above Integer.MAX_VALUE (2,147,483,647).
        LuaCall.async_call("TIMER_ONCE", 6, "{interval:2500000}", null); // 29 days: scheduled, not thrown
        List<String> lua = GameHost.luaQueue();
        for (int i = 0; i < 100 && lua.isEmpty(); i++) {
            Thread.sleep(50);
            lua = GameHost.luaQueue();
        }
        // The interval is in seconds: interval 1 takes at least 1000 ms, and only call 5 has
        // replied.
        assertTrue(System.currentTimeMillis() - start >= 1000);
        assertEquals("[ASYNC_CALL 5 {}]", lua.toString());
    }

    @Test
    public void modalShowsOneDialogAndRepliesTheButton() throws Exception {
        // Buttons map to dialog buttons by index: 'Stay' (index 0) is the negative button and
        // 'Leave' (index 1) the positive one.
        LuaCall.async_call("MODAL_OPEN", 7, "{title:'Quit?', option:{message:'Leave the match', buttons:['Stay','Leave']}}", null);
        idle();
        AlertDialog modal = dialog("Leave the match");
        // A modal opened while another is showing is dropped: the latest dialog is still the
        // first, and call 8 never gets an answer.
        LuaCall.async_call("MODAL_OPEN", 8, "{title:'Other', option:{message:'second'}}", null);
        idle();
        assertSame(modal, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Quit?", shadowOf(modal).getTitle().toString());
        assertEquals("Stay", modal.getButton(BUTTON_NEGATIVE).getText().toString());
        click(modal, BUTTON_POSITIVE);
        // The positive button answers index 1.
        assertEquals("[ASYNC_CALL 7 {\"index\":1}]", GameHost.luaQueue().toString());
        game.pause().saveInstanceState(new Bundle()).stop(); // too late to show: holds no later modal off
        // Opened after the state was saved, this modal is not shown and call 9 is never answered,
        // yet a later modal still opens.
        LuaCall.async_call("MODAL_OPEN", 9, "{title:'Late', option:{}}", null);
        idle();
        // Coming back to the foreground queues APP_EVENT 1 ahead of the next reply.
        game.restart().resume();
        LuaCall.async_call("MODAL_OPEN", 10, "{title:'Next', option:{message:'again'}}", null);
        idle();
        click(dialog("again"), BUTTON_NEGATIVE);
        assertEquals("[APP_EVENT 1 {}, ASYNC_CALL 10 {\"index\":0}]", GameHost.luaQueue().toString());
        LuaCall.async_call("MODAL_OPEN", 11, "{title:'Turn', option:{message:'kept', buttons:['A','B']}}", null);
        idle();
        game.recreate(); // the new activity brings the modal back, and it answers once from there
        // While the restored modal is up, call 12 is dropped like call 8.
        LuaCall.async_call("MODAL_OPEN", 12, "{title:'Other', option:{message:'second'}}", null);
        idle();
        click(dialog("kept"), BUTTON_POSITIVE);
        assertEquals("[APP_EVENT 1 {}, ASYNC_CALL 11 {\"index\":1}]", GameHost.luaQueue().toString());
    }

    @Test
    public void mediaRecordsPlaysAndDeletes() throws Exception {
        // Runs AsyncTask work inline, so media tasks finish on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        String record = "{filename:'hello', trace_volume:true, encoding_bit_rate:12200}";
        LuaCall.async_call("MEDIA_START_RECORD", 1, record, null);
        // Without the microphone permission the start goes through GrantActivity; a denial answers
        // PERMISSION_DENIED.
        answer(false);
        assertEquals("[ASYNC_CALL 1 {\"succ\":false,\"code\":\"PERMISSION_DENIED\",\"message\":\"permission denied!\"}]",
                GameHost.luaQueue().toString());

        shadowOf(activity.getApplication()).grantPermissions(MIC);
        LuaCall.async_call("MEDIA_START_RECORD", 2, record, null);
        idle();
        // Reads the static recorder field by reflection to check that encoding_bit_rate reached
        // the MediaRecorder.
        Field recorder = EJoyMedia.class.getDeclaredField("recorder");
        recorder.setAccessible(true);
        assertEquals(12200, shadowOf((MediaRecorder) recorder.get(null)).getAudioEncodingBitRate());
        File dir = new File(new JSONObject(LuaCall.sync_call("MEDIA_RECORD_DIR", "{}", null)).getString("path"));
        // Recordings live in cache/records; the handler names this one hello.amr.
        assertEquals(new File(activity.getCacheDir(), "records"), dir);
        File file = new File(dir, "hello.amr");
        // Puts three known bytes in the recording file so the stop reply's size and chunk can be
        // checked.
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        Thread.sleep(1000);
        LuaCall.async_call("MEDIA_STOP_RECORD", 3, "{}", null);
        idle();
        List<String> lua = new ArrayList<>();
        byte[] chunk = null;
        // The stop reply carries the file's bytes as a chunk, which the string queue does not
        // show, so callbacks are taken one by one with tick(); only their presence is asserted,
        // not their order.
        for (EjoySDK.LuaCallbackAction a; (a = LuaCall.tick()) != null; ) {
            lua.add(a.cb_type + " " + a.cbid + " " + a.msg);
            chunk = a.cbid == 3 ? a.chunk : chunk;
        }
        assertTrue(lua.toString(), lua.contains("ASYNC_CALL 3 {\"was_recording\":true,\"filesize\":3,"
                + "\"filename\":\"hello.amr\",\"format\":\"amr\"}"));
        assertArrayEquals(new byte[] {1, 2, 3}, chunk);
        assertTrue(lua.toString(), lua.contains("ASYNC_CALL 2 {\"succ\":true,\"message\":\"\"}"));
        assertTrue(lua.toString(), lua.contains("MEDIA_RECORD 2 {\"volume\":0}"));
        assertTrue(lua.toString(), lua.contains("MEDIA_RECORD 2 {\"stop\":true}"));

        // Gives the file a 2000 ms duration in the shadow player; idling 3 s lets playback
        // complete, which sends MEDIA_PLAY 4 {}.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        LuaCall.async_call("MEDIA_START_PLAY", 4, "{filename:'hello'}", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The second play is still running when stopped, so the stop reports was_playing true.
        LuaCall.async_call("MEDIA_START_PLAY", 5, "{filename:'hello'}", null);
        idle();
        LuaCall.async_call("MEDIA_STOP_PLAY", 6, "{}", null);
        idle();
        assertEquals("[ASYNC_CALL 4 {\"succ\":true,\"message\":\"\"}, MEDIA_PLAY 4 {}, ASYNC_CALL 5 {\"succ\":true,\"message\":\"\"},"
                + " ASYNC_CALL 6 {\"was_playing\":true}]", GameHost.luaQueue().toString());

        // An empty bye.m4a beside hello.amr: deleting "hello" removes its file (count 1), and "*"
        // then removes what is left (count 1).
        Files.write(new File(dir, "bye.m4a").toPath(), new byte[0]);
        LuaCall.async_call("MEDIA_DELETE", 7, "{filename:'hello'}", null);
        LuaCall.async_call("MEDIA_DELETE", 8, "{filename:'*'}", null);
        // Delete answers without the looper running.
        assertEquals("[ASYNC_CALL 7 {\"deleted_count\":1}, ASYNC_CALL 8 {\"deleted_count\":1}]", GameHost.luaQueue().toString());
    }

    @Test
    @Config(shadows = GameHost.DeviceRecorder.class)
    public void mediaStopAnswersAfterAFailedStartOrStop() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(activity.getApplication()).grantPermissions(MIC);
        // With the recorder shadowed by GameHost.DeviceRecorder, this start still answers succ
        // true.
        LuaCall.async_call("MEDIA_START_RECORD", 1, "{filename:'quiet'}", null);
        idle();
        Thread.sleep(1000);
        LuaCall.async_call("MEDIA_STOP_RECORD", 2, "{}", null); // no audio came: the recorder's stop fails
        idle();
        // sampling_rate 0 makes the start fail with the recorder's message, yet the stop after it
        // still answers, with an empty filename.
        LuaCall.async_call("MEDIA_START_RECORD", 3, "{sampling_rate:0}", null);
        idle();
        LuaCall.async_call("MEDIA_STOP_RECORD", 4, "{}", null);
        idle();
        // Both stops answer was_recording true and filesize 0 although neither produced a file.
        assertEquals("[ASYNC_CALL 1 {\"succ\":true,\"message\":\"\"}, ASYNC_CALL 2 {\"was_recording\":true,\"filesize\":0,"
                + "\"filename\":\"quiet.amr\",\"format\":\"amr\"}, ASYNC_CALL 3 {\"succ\":false,\"message\":\"Audio sampling rate is not positive\"},"
                + " ASYNC_CALL 4 {\"was_recording\":true,\"filesize\":0,\"filename\":\"\",\"format\":\"amr\"}]", GameHost.luaQueue().toString());
    }
}
