/*
 * Calls the game's Unity-facing static methods after a GameHost start and checks what they did.
 * The checks use captured stdout, Robolectric shadows of the activity, package manager, audio and
 * dialogs, and files in the app's directories. has() looks for printed lines, and idle() runs work
 * posted to the paused main looper before a check. Calls that end in System.exit are wrapped by
 * withoutExit so the JVM survives, and the tests then expect the activity to be finishing.
 */
package com.xs.zys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;

import com.xs.zys.jni.ZysJniHelper;
import com.xs.zys.utils.AppLog;
import com.xs.zys.utils.AppUtils;
import com.xs.zys.utils.ObbFileUtil;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.JarOutputStream;

/** Unity's calls into com.xs.zys (jobs U1 to U6), made after the game has started. */
@RunWith(RobolectricTestRunner.class)
public class UnityCallsTest {
    /**
     * Printed prefix of a message sent to globalGo's OnMessageReceived. The payload follows with
     * its fields joined by underscores, as in login_42_.
     */
    private static final String UNITY = "UnitySendMessage globalGo OnMessageReceived ";

    private static ZysMainActivity start() {
        return GameHost.start(new Intent()).get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void has(String... lines) {
        String out = GameHost.output();
        for (String line : lines) {
            // The text must end a printed line, though other text may come before it on that line.
            assertTrue(line, out.contains(line + "\n"));
        }
    }

    private static void install(String packageName) {
        // A bare PackageInfo with only a name is enough for the checks that ask whether a package
        // is installed.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private static File file(File dir, String name) throws Exception {
        File f = new File(dir, name);
        // Parent directories are made first. The three bytes give a non-empty file.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[] {1, 2, 3});
        return f;
    }

    /** The game (and the test) survives System.exit in the exit calls. */
    private static void withoutExit(Runnable call) {
        // checkPermission allows everything so that only exits are blocked. checkExit throws, so
        // System.exit unwinds as a SecurityException.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) { }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            call.run();
        } finally {
            // Cleared in finally so the manager never reaches later tests, even when the call
            // throws.
            System.setSecurityManager(null);
        }
    }

    @Test
    public void u1SdkControllerMessagesFlagsAndRoleCalls() {
        start();
        SDKController.sendSDKInitMsg(CommonConst.SUCC);
        SDKController.sendSDKLoginMsg("42");
        SDKController.sendSDKLogoutMsg("ok");
        SDKController.sendSDKExitMsg("0");
        has(UNITY + "init__", UNITY + "login_42_", UNITY + "logout_ok_", UNITY + "exit_0_");
        assertTrue(SDKController.isSDKInited());
        assertEquals("bbgame", SDKController.getChannelId());

        // With login flagged FAIL, createRole prints nothing. After SUCC the role calls go
        // through.
        SDKController.setLogined(CommonConst.FAIL);
        SDKController.createRole(1, "r", 1, 1, "z", "", 0, 0, 0, "", 0, 0, 0, 0, "", "", 0);
        assertFalse(GameHost.output().contains("FTGameSdk createRole"));
        SDKController.setLogined(CommonConst.SUCC);
        SDKController.createRole(1, "r", 1, 1, "z", "", 0, 0, 0, "", 0, 0, 0, 0, "", "", 0);
        SDKController.enterGame(1, "r", 1, 1, "z", "", 0, 0, 0, "", 0, 0, 0, 0, "", "", 0);
        SDKController.roleUpdate(1, "r", 2, 1, "z", "", 0, 0, 0, "", 0, 0, 0, 0, "", "", 0);
        SDKController.roleExit(1, "r", 2, 1, "z", "", 0, 0, 0, "", 0, 0, 0, 0, "", "", 0);
        // roleExit is expected as "--> devA", while the other three put devA before the arrow.
        has("devA --> FTGameSdk createRole", "devA --> FTGameSdk enterGame",
                "devA --> FTGameSdk roleUpdate", "--> devA FTGameSdk roleExit");

        SDKController.commitEvent("level", "{\"lv\":3}");
        // A body that is not JSON is still passed on and printed as it is.
        SDKController.commitEvent("bad", "{not json");
        SDKController.pay("o1", 6, "http://localhost/cb", "p", "gems", 7, "d");
        SDKController.initSDK();
        SDKController.login();
        SDKController.logout();
        SDKController.exit();
        SDKController.showCustomerService();
        // Runs anything these calls posted to the main looper before their lines are looked for.
        idle();
        has("devA FTGameSdk.commitEvent  level {\"lv\":3}", "devA FTGameSdk.commitEvent  bad {not json",
                "devB =====pay ordId:o1, amount:6, callbackUrl:http://localhost/cb, callbackParams:p, "
                        + "productName:gems, productId:7, productDescribe:d",
                "devA --> FTGameSdk.init", "devA --> FTGameSdk.login", "devA --> FTGameSdk.logout",
                "devA --> FTGameSdk.exit", "devA --> FTGameSdk.showCustomerService");
    }

    @Test
    public void u2JniHelperInfoPayAndFacebookShare() throws Exception {
        ZysMainActivity activity = start();
        File apk = new File(activity.getCacheDir(), "game.apk");
        java.util.jar.Manifest mf = new java.util.jar.Manifest();
        mf.getMainAttributes().putValue("Manifest-Version", "1.0");
        mf.getMainAttributes().putValue("Created-By", "zys");
        // An empty jar whose manifest has two attributes. Its path is then set as the app's
        // sourceDir.
        new JarOutputStream(new FileOutputStream(apk), mf).close();
        activity.getApplicationInfo().sourceDir = apk.getPath();
        // The test expects getApkMd5 to equal the hashCode of the manifest written into the file.
        assertEquals(mf.hashCode(), ZysJniHelper.getApkMd5());
        assertEquals(apk.length(), ZysJniHelper.getApkSize());
        assertFalse(ZysJniHelper.isDebuggable());
        assertEquals(1, ZysJniHelper.getVersionCode());
        // 32 characters long, and the same value on a second call.
        assertEquals(32, ZysJniHelper.getUtdid().length());
        assertEquals(ZysJniHelper.getUtdid(), ZysJniHelper.getUtdid());
        // This feature flag makes one maker's notch check return true, while the other three
        // checks stay false.
        shadowOf(activity.getPackageManager()).setSystemFeature("com.oppo.feature.screen.heteromorphism", true);
        assertTrue(ZysJniHelper.hasNotchInOppo());
        assertFalse(ZysJniHelper.hasLiuHaiInVivo() || ZysJniHelper.hasNotchInHuawei()
                || ZysJniHelper.hasNotchInXiaoMi());

        ZysJniHelper.pay("{\"strCpOrderId\":\"o2\",\"dPayAmount\":30,\"strPayCallBackUrl\":\"u\","
                + "\"strPayCallBackParams\":\"p\",\"strProductName\":\"n\",\"dProductId\":3,\"strProductDesc\":\"d\"}");
        has("devB =====pay ordId:o2, amount:30, callbackUrl:u, callbackParams:p, productName:n, productId:3, "
                + "productDescribe:d");
        try {
            // A pay JSON that has only the order id throws JSONException before anything is
            // printed for o3.
            ZysJniHelper.pay("{\"strCpOrderId\":\"o3\"}");
            fail();
        } catch (JSONException expected) {
            assertFalse(GameHost.output().contains("ordId:o3"));
        }

        String share = "{\"strImageFilePath\":\"/sdcard/shot.png\"}";
        // Returns false while the social app's package is not installed.
        assertFalse(ZysJniHelper.shareImageToBBGFacebookContent(share));
        install("com.facebook.katana");
        assertTrue(ZysJniHelper.isFacebookInstalled());
        // The share starts even though /sdcard/shot.png does not exist. After idle, the result is
        // a failure with code 1000, while a real file gives success with code 1001.
        assertTrue(ZysJniHelper.shareImageToBBGFacebookContent(share)); // no such image
        has("BBGameSdk startSocialActivity {social_action=action_facebook_share, "
                + "facebook_share_image_uri=file:///sdcard/shot.png}");
        idle();
        has(UNITY + "shareSuccess_facebook share fail_1000_null_0_");
        File shot = file(activity.getCacheDir(), "shot.png");
        assertTrue(ZysJniHelper.shareImageToBBGFacebookContent("{\"strImageFilePath\":\"" + shot + "\"}"));
        idle();
        has(UNITY + "shareSuccess_facebook share success_1001_null_0_");

        // With System.exit turned into an exception, exit is expected to return false and the
        // activity to be finishing.
        withoutExit(() -> assertFalse(ZysJniHelper.exit()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void u2ObbModeHandsTheExpansionFileToNativeOnceStorageIsGranted() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // The meta-data entry OBB=enabled puts the start in expansion-file mode, where the native
        // context is not set at launch.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(pkg).applicationInfo.metaData.putString("OBB", "enabled");
        start();
        assertFalse(GameHost.output().contains("slua nativeSetContext"));
        assertFalse(ZysJniHelper.initNavtiveSetContext());

        // The path follows main.<version>.<package>.obb under Android/obb/<package>/, here with
        // version 1.
        File obb = file(Environment.getExternalStorageDirectory(), "Android/obb/" + pkg + "/main.1." + pkg + ".obb");
        // Before this grant, initNavtiveSetContext returned false even though the file existed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(ZysJniHelper.initNavtiveSetContext());
        has("slua nativeSetContext context=set assets=set path=" + obb.getPath());
        assertTrue(ObbFileUtil.isObbMode());
        assertTrue(ObbFileUtil.isObbExist());
    }

    @Test
    public void u3WeiXinShareStartsTheShareAndReportsItsResult() throws Exception {
        ZysMainActivity activity = start();
        File image = file(activity.getCacheDir(), "shot.png");
        String fileImage = "{\"strText\":\"hi\",\"strImageFilePath\":\"" + image + "\",\"bIsAssetImage\":0}";
        // the app ships no picture; Robolectric's legacy graphics decode any asset as one
        String assetImage = "{\"strText\":\"hi\",\"strImageFilePath\":\"unisdk\\\\sdkconfig.json\",\"bIsAssetImage\":1}";
        // bIsUrl 1 sends strText as the URL and strTitle as the subject.
        String text = "{\"strText\":\"http://localhost/x\",\"strTitle\":\"T\",\"bIsUrl\":1}";
        // With neither target app installed, every share returns false and starts nothing.
        assertFalse(WeiXinShare.u3d_shareImageToWeiXinTimeLine(fileImage));
        assertFalse(WeiXinShare.u3d_shareImageToWeiBoContent(fileImage));
        assertFalse(WeiXinShare.u3d_shareTextToWeiXinFriend(text));
        assertNull(shadowOf(activity).getNextStartedActivity());
        install("com.tencent.mm");
        install("com.sina.weibo");

        assertTrue(WeiXinShare.u3d_shareImageToWeiXinTimeLine(fileImage));
        // Each share starts an activity for result. The result code handed back appears in the
        // message, so RESULT_OK gives -1 and RESULT_CANCELED gives 0.
        IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI", sent.intent.getComponent().getClassName());
        assertEquals("image/*", sent.intent.getType());
        assertEquals("hi", sent.intent.getStringExtra("Kdescription"));
        assertEquals("file://" + image, sent.intent.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        shadowOf(activity).receiveResult(sent.intent, Activity.RESULT_OK, null);
        has(UNITY + "shareSuccess_weixintimeline-image_-1_null_0_");

        // The JSON value is unisdk\sdkconfig.json with one backslash. The asset is copied under
        // its file name to the root of external storage, and that copy is what gets shared.
        assertTrue(WeiXinShare.u3d_shareImageToWeiXinFriend(assetImage));
        sent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.tencent.mm.ui.tools.ShareImgUI", sent.intent.getComponent().getClassName());
        File copy = new File(Environment.getExternalStorageDirectory(), "sdkconfig.json");
        assertEquals("file://" + copy, sent.intent.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertTrue(copy.isFile());
        // An asset that does not exist makes the share return false.
        assertFalse(WeiXinShare.u3d_shareImageToWeiXinFriend(assetImage.replace("sdkconfig", "none")));

        assertTrue(WeiXinShare.u3d_shareImageToWeiBoContent(fileImage));
        sent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.sina.weibo", sent.intent.getPackage());
        assertEquals("hi", sent.intent.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(activity).receiveResult(sent.intent, Activity.RESULT_CANCELED, null);
        has(UNITY + "shareSuccess_weibo-image_0_null_0_");

        assertTrue(WeiXinShare.u3d_shareTextToWeiXinFriend(text));
        sent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("text/plain", sent.intent.getType());
        assertEquals("T", sent.intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("http://localhost/x", sent.intent.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(activity).receiveResult(sent.intent, Activity.RESULT_OK, null);
        has(UNITY + "shareSuccess_weixinfriend-text_-1_null_0_");
    }

    @Test
    @Config(shadows = GameHost.DeviceRecorder.class)
    public void u4AudioRecorderRecordsAndPlaysWithAudioFocus() {
        ZysMainActivity activity = start();
        ShadowAudioManager audio = shadowOf((AudioManager) activity.getSystemService(Activity.AUDIO_SERVICE));
        String path = new File(activity.getCacheDir(), "voice.amr").getPath();
        AudioRecorder recorder = new AudioRecorder();
        recorder.record(path);
        // Recording requests transient audio focus, and stopRecord abandons it.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, audio.getLastAudioFocusRequest().durationHint);
        recorder.stopRecord();
        assertTrue(audio.getLastAbandonedAudioFocusListener() != null);
        // Playing a missing file prints "devA --> play error" instead of throwing.
        recorder.play(path + ".missing");
        // Registers 1000 ms of media with no preparation delay for the path, so the shadow
        // MediaPlayer can play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        recorder.play(path);
        recorder.stopPlay();
        has("devA --> start record " + path, "devA --> stop record", "devA --> start play " + path,
                "devA --> stop play");
        assertTrue(GameHost.output().contains("devA --> play error"));

        // With focus refused, the test passes only if neither the second record nor stopRecord
        // lets an exception out, even though DeviceRecorder's stop throws when not recording.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        recorder.record(path); // prepared, never started
        recorder.record(path);
        recorder.stopRecord();
    }

    @Test
    public void u5StoragePermissionFlow() {
        ZysMainActivity activity = start();
        String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        String granted = "UnitySendMessage Main Camera OnPermissionGranted storage_granted\n";
        // Returns false while the permission is missing, and shows the Tips_1_3 dialog whose
        // positive button requests it.
        assertFalse(ZysPermissionsMgr.showStoragePermissionWarning());
        click(ZysPermissionsMgr.Tips_1_3, AlertDialog.BUTTON_POSITIVE);
        assertEquals(storage, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Request code 1 with result 0, which is granted, prints the storage_granted line.
        activity.onRequestPermissionsResult(1, new String[] {storage}, new int[] {0});
        assertTrue(GameHost.output().contains(granted));

        // With a rationale to show, a denial (-1) brings up Tips_0, whose positive button requests
        // the permission again.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(storage, true);
        activity.onRequestPermissionsResult(1, new String[] {storage}, new int[] {-1});
        click(ZysPermissionsMgr.Tips_0, AlertDialog.BUTTON_POSITIVE);
        assertEquals(storage, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(storage, false);
        // Without a rationale, a denial shows the Tips_3_1 message. Its negative button opens the
        // app's details settings for a result.
        activity.onRequestPermissionsResult(1, new String[] {storage}, new int[] {-1});
        assertEquals(ZysPermissionsMgr.Tips_3_1, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        click(ZysPermissionsMgr.Tips_0, AlertDialog.BUTTON_NEGATIVE);
        IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.intent.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.intent.getDataString());
        // Coming back from settings still without the permission shows Tips_3_1 again.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(ZysPermissionsMgr.Tips_3_1, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        // split with limit -1 keeps trailing pieces, so the number of pieces minus one counts the
        // granted lines: two in all.
        assertEquals(2, GameHost.output().split(granted, -1).length - 1);
        assertTrue(ZysPermissionsMgr.showStoragePermissionWarning());
        // Once granted, the warning returns true and its Tips_0 dialog's positive button finishes
        // the activity.
        click(ZysPermissionsMgr.Tips_0, AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    private static void click(String title, int button) {
        // Takes the newest dialog and checks its title first, so a click never lands on an older
        // dialog. idle then runs what the click posted.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void u6AppUtilsObbAndLog() throws Exception {
        ZysMainActivity activity = start();
        File apk = file(activity.getCacheDir(), "update.apk");
        // A path that does not exist starts nothing.
        AppUtils.installApk("{\"apkPath\":\"" + apk + ".missing\"}");
        assertNull(shadowOf(activity).getNextStartedActivity());
        withoutExit(() -> {
            // installApk throws a checked JSONException, which is rethrown as an error so the call
            // fits a Runnable.
            try {
                AppUtils.installApk("{\"apkPath\":\"" + apk + "\"}");
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        });
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("file://" + apk, install.getDataString());
        assertTrue(activity.isFinishing());

        assertTrue(AppUtils.initEjoySDKLua(0, false));

        assertFalse(ObbFileUtil.isObbMode());
        assertEquals("", ObbFileUtil.getObbPath());
        assertFalse(ObbFileUtil.isObbExist());

        // Each non-empty message is appended with a date prefix, while an empty one returns false.
        assertTrue(AppLog.p("first"));
        assertTrue(AppLog.p("second"));
        assertFalse(AppLog.p(""));
        String log = new String(Files.readAllBytes(
                new File(activity.getExternalFilesDir(null), "caysh_javalog.txt").toPath()));
        // Exactly two lines in order, each starting with a yyyy-mm-dd date and ending with its
        // message, so the second call appended to the file.
        assertTrue(log, log.matches("(?s)\\d{4}-\\d\\d-\\d\\d [^\n]* first\n\\d{4}[^\n]* second\n"));
    }
}
