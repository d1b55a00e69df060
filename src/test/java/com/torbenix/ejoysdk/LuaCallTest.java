/*
 * Tests LuaCall's sync, async and invoke entries on a started ZysMainActivity: sysinfo, keystore
 * and log, toast, the web view bridge, UNISDK queries, the Lua state with crash listeners, and bad
 * input. Sync calls return their JSON directly; other answers are read from the Lua queue after
 * lua() idles the looper. Logging is checked through ShadowLog under the "ejoysdk" tag. Device
 * facts are set up through Robolectric shadows before the app starts, so handlers read them from
 * the platform as on a device.
 */
package com.torbenix.ejoysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.Toast;

import com.torbenix.ejoysdk.browser.BrowserDialogFragment;
import com.xs.zys.GameHost;
import com.xs.zys.ZysMainActivity;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Lua's calls as Lua makes them: LuaCall's entries on the started app, replies taken with tick(). */
@RunWith(RobolectricTestRunner.class)
public class LuaCallTest {
    /**
     * Serves no responses; it only provides a local url and host name for the web view test.
     */
    @Rule
    public MockWebServer server = new MockWebServer();

    /**
     * Starts the app and drains its startup callbacks.
     */
    private static ZysMainActivity start() {
        ZysMainActivity game = GameHost.start(new Intent()).get();
        lua();
        return game;
    }

    /** The callbacks Lua takes with LuaCall.tick() once the main looper has run. */
    private static String lua() {
        shadowOf(Looper.getMainLooper()).idle();
        return GameHost.luaQueue().toString();
    }

    private static String sync(String type, String json) {
        return LuaCall.sync_call(type, json, null);
    }

    /**
     * Messages logged under the "ejoysdk" tag, oldest first, as one list string.
     */
    private static String logged() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ejoysdk")) {
            lines.add(item.msg);
        }
        return lines.toString();
    }

    @Test
    public void sysinfoAnswersFromTheDevice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A sticky battery broadcast is what SYSINFO_BATTERY reads: level 40 of 100, and status 2
        // is BatteryManager.BATTERY_STATUS_CHARGING.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 2L << 30 is 2,147,483,648 bytes, the Total the memory call reports.
        memory.totalMem = 2L << 30;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("imei-1");
        PackageInfo gms = new PackageInfo(); // Google Play services, with its advertising id service
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
        // Bindings connect at once, so the advertising id service below answers inside the bind
        // call.
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.google.android.gms.ads.identifier.service.START").setPackage(gms.packageName),
                new ComponentName(gms.packageName, "AdIdService"), new Binder() {
                    @Override
                    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                        // Answers any transaction with no exception and the id string.
                        reply.writeNoException();
                        reply.writeString("ad-42");
                        return true;
                    }
                });
        // Started only after the shadows are set, since the advertising id is fetched from the
        // start.
        ZysMainActivity game = start();

        String[] answers = {
                "SYSINFO_BATTERY", "{\"level\":40,\"scale\":100,\"status\":2}",
                "SYSINFO_MEMORY", "{\"Total\":2147483648}",
                "SYSINFO_SCREEN", "{\"width\":320,\"height\":470,\"scale\":1}",
                "SYSINFO_NETWORK_TYPE", "{\"type\":2}",
                "SYSINFO_APP_NAME", "{\"value\":\"zys\"}",
                "SYSINFO_APP_VERSION_CODE", "{\"value\":1}",
                "SYSINFO_APP_VERSION_NAME", "{\"value\":\"1.0\"}",
                "SYSINFO_OS_VERSION", "{\"value\":\"" + Build.VERSION.RELEASE + "\"}",
                "SYSINFO_MODEL", "{\"value\":\"" + Build.MODEL + "\"}",
                "SYSINFO_BRAND", "{\"value\":\"" + Build.BRAND + "\"}",
                "SYSINFO_PACKAGE_NAME", "{\"value\":\"com.bbgame.cayshgp.hk\"}",
                "SYSINFO_DEVICE_ID", "{\"value\":\"\"}", // READ_PHONE_STATE not granted
                "SYSINFO_OPENGL", "{}", // no GL context here
        };
        // answers holds pairs: each call type is followed by the exact JSON it must return.
        for (int i = 0; i < answers.length; i += 2) {
            assertEquals(answers[i], answers[i + 1], sync(answers[i], "{}"));
        }
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        // Once READ_PHONE_STATE is granted, the device id is returned.
        assertEquals("{\"value\":\"imei-1\"}", sync("SYSINFO_DEVICE_ID", "{}"));
        // The IDFA here is 32 upper-case hex digits.
        assertTrue(sync("SYSINFO_IDFA", "{}").matches("\\{\"idfa\":\"[0-9A-F]{32}\"}"));
        String utdid = sync("GET_UTDID", "{}");
        assertTrue(utdid, utdid.matches("\\{\"value\":\"\\w+\"}"));
        // GET_UTDID is stable: a second call returns the same value.
        assertEquals(utdid, sync("GET_UTDID", "{}"));
        // Waits up to 500 × 10 ms = 5 s.
        for (int n = 0; n < 500 && EjoySysinfo.getGoogleAdvertisingId() == null; n++) {
            Thread.sleep(10); // the id is fetched on a pool thread since the start
        }
        assertEquals("{\"value\":\"ad-42\"}", sync("GET_GOOGLE_ADVERTISING_ID", "{}"));

        // A url without a scheme is opened as http:.
        LuaCall.invoke("SYSINFO_OPEN_URL", "{url:'localhost/news'}", null);
        Intent view = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " http://localhost/news", view.getAction() + " " + view.getData());
    }

    @Test
    public void keystoreKeepsLuaValuesAndOpenLogTurnsTheLogOn() {
        start();
        String name = "{service:'lua',key:'name'}";
        // Values are kept as strings: the number 7 comes back as "7".
        LuaCall.invoke("KEYSTORE_SET", "{service:'lua',key:'name',value:'Ann'}", null);
        LuaCall.invoke("KEYSTORE_SET", "{service:'lua',key:'lv',value:7}", null);
        assertEquals("{\"value\":\"Ann\"}", sync("KEYSTORE_GET", name));
        LuaCall.invoke("KEYSTORE_DELETE", name, null);
        // A deleted key answers an empty object.
        assertEquals("{}", sync("KEYSTORE_GET", name));
        assertEquals("{\"value\":\"7\"}", sync("KEYSTORE_GET", "{service:'lua',key:'lv'}"));
        // KEYSTORE_CLEAR drops every key of the service.
        LuaCall.invoke("KEYSTORE_CLEAR", "{service:'lua'}", null);
        assertEquals("{}", sync("KEYSTORE_GET", "{service:'lua',key:'lv'}"));
        LuaCall.invoke("KEYSTORE_SET", "{service:'lua'}", null); // no key: logged, nothing kept

        LuaCall.invoke("LOG_PARAMS", "{a:1}", null); // the log is still off
        LuaCall.invoke("OPEN_LOG", "{service:'lua',key:'log',value:'on'}", null);
        // Only this call is logged, as the log's only line shows.
        LuaCall.invoke("LOG_PARAMS", "{a:2}", null);
        assertEquals("{}", sync("KEYSTORE_GET", "{service:'lua',key:'log'}")); // the log's params are no key
        assertEquals("[[ejoysdk lua] log params: {\"a\":2}]", logged());
    }

    @Test
    public void toastShowsOnlyWithAnOption() {
        start();
        // Without an option no toast is shown; duration 'long' maps to Toast.LENGTH_LONG.
        LuaCall.invoke("TOAST_OPEN", "{message:'saved'}", null);
        assertEquals(0, ShadowToast.shownToastCount());
        LuaCall.invoke("TOAST_OPEN", "{message:'saved',option:{duration:'long'}}", null);
        assertEquals("saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    /** What the page's script gets back from prompt("jsinterface://", call). */
    private static String prompt(WebView page, String url, String call) {
        // The receiver does nothing; the string result is read back from the JsPromptResult.
        JsPromptResult result = new JsPromptResult(r -> { });
        // Calls the page's chrome client as the engine would for a prompt, with the marker as
        // message and the call as default text.
        shadowOf(page).getWebChromeClient().onJsPrompt(page, url, "jsinterface://", call, result);
        return result.getStringResult();
    }

    @Test
    public void webViewShowsALocalPageWhoseBridgeTalksToLua() throws Exception {
        String url = server.url("/game.html").toString();
        String item = "{\"startupData\":{\"level\":3}}";
        // injection maps a host name to the item the page gets; closeEventData is what the close
        // event carries.
        String open = new JSONObject().put("url", url).put("option", new JSONObject("{closeEventData:'bye'}"))
                .put("injection", new JSONObject().put(server.getHostName(), new JSONObject(item))).toString();
        ActivityController<ZysMainActivity> game = GameHost.start(new Intent());
        lua();
        LuaCall.invoke("WEBVIEW_OPEN", open, null);
        lua();
        assertEquals("{\"isOpened\":true}", sync("WEBVIEW_IS_OPENED", "{}"));
        BrowserDialogFragment browser = BrowserDialogFragment.getShowingInstance();
        assertTrue(browser.getDialog().isShowing());
        // The WebView is the second child of the fragment view's first child.
        WebView page = (WebView) ((ViewGroup) ((ViewGroup) browser.getView()).getChildAt(0)).getChildAt(1);
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebViewClient().onPageStarted(page, url, null); // the engine loads the page
        shadowOf(page).getWebViewClient().onPageFinished(page, url);

        // getStartupData returns the injected startupData for the page's host.
        assertEquals("{\"retval\":{\"level\":3}}", prompt(page, url, "{name:'getStartupData'}"));
        assertEquals("{\"retval\":{}}", prompt(page, url, "{name:'notifyLua',args:{score:9}}"));
        // Calls from a page on another host are refused.
        assertEquals("{\"error\":\"not allow in current domain\"}", prompt(page, "http://other.invalid/", "{name:'closeBrowser'}"));
        assertEquals("{\"error\":\"java.lang.Exception: Not Support native function name\"}", prompt(page, url, "{name:'x'}"));
        // closeBrowser closes the dialog, and Lua gets its close event.
        assertEquals("{\"retval\":{}}", prompt(page, url, "{name:'closeBrowser'}"));
        String u = JSONObject.quote(url);
        // Events by type: 2 for getStartupData, 0 for notifyLua with its args, 1 for the close
        // with closeEventData as args; the first two carry the injected item.
        assertEquals("[WEBVIEW_EVENT 2 {\"url\":" + u + ",\"item\":" + item + ",\"args\":{}}, "
                + "WEBVIEW_EVENT 0 {\"url\":" + u + ",\"item\":" + item + ",\"args\":{\"score\":9}}, "
                + "WEBVIEW_EVENT 1 {\"url\":" + u + ",\"type\":\"close\",\"args\":\"bye\"}]", lua());
        assertEquals("{\"isOpened\":false}", sync("WEBVIEW_IS_OPENED", "{}"));

        LuaCall.invoke("WEBVIEW_OPEN", open, null);
        lua();
        page = (WebView) ((ViewGroup) ((ViewGroup) BrowserDialogFragment.getShowingInstance().getView()).getChildAt(0)).getChildAt(1);
        // The close event reports the page's current url, not the one opened.
        page.loadUrl(url + "?next"); // the player follows a link, leaves the game and comes back
        game.pause().stop().restart().resume();
        LuaCall.invoke("WEBVIEW_CLOSE", "{}", null);
        u = JSONObject.quote(url + "?next");
        // The APP_EVENT 1 from coming back is queued first.
        assertEquals("[APP_EVENT 1 {}, WEBVIEW_EVENT 1 {\"url\":" + u + ",\"type\":\"close\",\"args\":\"bye\"}]", lua());
        assertEquals("{\"isOpened\":false}", sync("WEBVIEW_IS_OPENED", "{}"));
        game.pause().saveInstanceState(new Bundle()).stop(); // too late to show: none is open
        LuaCall.invoke("WEBVIEW_OPEN", open, null);
        assertEquals("{\"isOpened\":false}", sync("WEBVIEW_IS_OPENED", "{}"));
    }

    @Test
    public void unisdkAbilityAndSyncCallsAnswerFromTheConfiguredAdapters() {
        start();
        // Adapters that support an ability are listed; BBG has PAY but not AD.
        assertEquals("{\"sdks\":[\"BBG\"]}", sync("UNISDK_GET_ABILITY", "{ability:'PAY'}"));
        assertEquals("{\"sdks\":[]}", sync("UNISDK_GET_ABILITY", "{ability:'AD'}"));
        assertEquals("{\"sdks\":[]}", sync("UNISDK_GET_ABILITY", "{ability:'SHARE'}")); // not an ability here
        assertNull(sync("UNISDK_SYNC_CALL", "{channel:'BBG',type:'SYNC_ANY'}")); // BBG has no sync calls
    }

    @Test
    public void luaStateRunsScriptsAndErrorsReachCrashListeners() {
        ActivityController<ZysMainActivity> game = GameHost.start(new Intent());
        List<String> errors = new ArrayList<>();
        EjoyCrash.OnReceiveErrorListener listener = (type, error, traceback) -> errors.add(type + " " + error + " " + traceback);
        // Registering the same listener twice still gives one delivery per error.
        EjoyCrash.registerErrorListener(listener);
        EjoyCrash.registerErrorListener(listener);
        EjoyCrash.onLuaError("nil value", "main.lua:3");
        EjoyCrash.onCSharpError("NullReference", "Game.cs:9");
        EjoyCrash.unRegisterErrorListener(listener);
        // After unregistering, errors no longer reach the listener.
        EjoyCrash.onLuaError("after", "");
        assertEquals("[lua nil value main.lua:3, csharp NullReference Game.cs:9]", errors.toString());

        EjoySDK sdk = EjoySDK.getInstance();
        sdk.doString("return 1"); // no Lua state yet: logged
        assertEquals("", sdk.getLastResult());
        // luaInit creates the Lua state that doString runs in; getLastResult holds the result as a
        // string.
        sdk.luaInit(0, false);
        sdk.doString("return 6 * 7");
        assertEquals("42", sdk.getLastResult());
        // initLuaLoader leaves "ejoysdk loaded" as the last result.
        sdk.initLuaLoader();
        assertEquals("ejoysdk loaded", sdk.getLastResult());
        game.pause().stop(); // with a Lua state, callbacks go to it at once
        assertTrue(GameHost.output().contains("slua luaCallback APP_EVENT 1 {} chunk=-1"));
    }

    @Test
    public void badJsonAndUnknownTypesAreLoggedAndAnswerNothing() {
        start();
        // Each bad call below is logged once and answers nothing: no reply, a null sync result, no
        // toast.
        LuaCall.async_call("HTTP_GET", 1, "{bad", null);
        assertNull(sync("SYSINFO_BATTERY", "nope"));
        LuaCall.invoke("TOAST_OPEN", "[", null);
        LuaCall.async_call("NO_SUCH", 2, "{}", null);
        assertNull(sync("NO_SUCH", "{}"));
        LuaCall.invoke("NO_SUCH", "{}", null);
        assertEquals("[]", lua());
        assertEquals(0, ShadowToast.shownToastCount());
        // The log text is matched exactly, including "NO_SUCHnot found" with no space.
        assertEquals("[async call json error {bad, sync call json error nope, invoke json error [, "
                + "async call type NO_SUCHnot found, sync call type NO_SUCHnot found, invoke type NO_SUCHnot found]", logged());
    }
}
