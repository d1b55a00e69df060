/*
 * Exercises the BBG adapter end to end: each test starts the host app with GameHost.start, sends
 * Lua-style UNISDK_* requests through LuaCall, and checks two outputs. GameHost.output() holds the
 * text printed by the BBGameSdk and Firebase test doubles, so the arguments the adapter passed can
 * be matched as substrings. The Lua queue holds the callbacks the adapter sends back. Most replies
 * are posted to the main looper, so they appear only after idle() runs it, and an idle() before
 * the step under test drains what startup queued.
 */
package com.torbenix.ejoysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.bbgame.sdk.BBGameSdk;
import com.google.firebase.messaging.RemoteMessage;
import com.torbenix.unisdk.InitListener;
import com.torbenix.unisdk.SDKProxy;
import com.xs.zys.GameHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

/** Jobs V1 and L10: the BBG adapter, joined through SDKProxy by the config's BBG entry, driven by Lua's UNISDK_* calls. */
@RunWith(RobolectricTestRunner.class)
public class BbgAdapterTest {
    /**
     * Runs every task queued on the main looper, then takes the Lua callbacks; each call yields
     * only what was queued since the previous one, which is why tests can compare whole lists such
     * as "[]".
     */
    private static List<String> idle() {
        shadowOf(Looper.getMainLooper()).idle();
        return GameHost.luaQueue();
    }

    /**
     * Fire-and-forget entry: invoke returns nothing, so any answer is read afterwards from the Lua
     * queue.
     */
    private static void invoke(String type, String json) {
        LuaCall.invoke(type, json, null);
    }

    /**
     * Counts occurrences in the printed output: splitting with limit -1 keeps trailing empty
     * pieces, so "x pay y pay " splits into three pieces and counts 2 even though the last match
     * ends the text. The argument is a regular expression, and the strings passed here contain no
     * special characters.
     */
    private static int count(String what) {
        return GameHost.output().split(what, -1).length - 1;
    }

    @Test
    public void initIsReportedOnceTheBbgSdkAnswers() {
        // Starting the host alone makes the adapter call initSdk with the configured game and
        // package ids and server address, before Lua asks for anything.
        GameHost.start(new Intent());
        assertTrue(GameHost.output().contains("BBGameSdk initSdk {gameId=1, packageId=1,"));
        assertTrue(GameHost.output().contains("server_address=http://127.0.0.1"));
        // The reply to UNISDK_INIT is event 5 with channel "ALL", not "BBG", and it appears only
        // once the looper has run.
        invoke("UNISDK_INIT", "{}");
        assertEquals("[UNISDK_EVENT 5 {\"succ\":true,\"channel\":\"ALL\"}]", idle().toString());
    }

    @Test
    public void initSendsTheConfiguredChannelAndRegion() throws Exception {
        // Bypasses the configured BBG entry and calls the adapter's init directly with its own
        // meta, to check that game_channel and game_region are passed through; the listener is
        // empty because only the printed arguments are checked.
        Activity app = GameHost.start(new Intent()).get();
        JSONObject meta = new JSONObject("{game_id:'1',package_id:'1',game_channel:'7',game_region:'42',appsflyer_key:'',server_address:'',log_switch:'false'}");
        SDKProxy.getInstance().getSDKAdapter("BBG").init(app, meta, new InitListener() {
            public void onInitSuccess(String channel) { }
            public void onInitFailure(String channel, String msg) { }
        }, null);
        // Lets any init work posted to the main looper run before the output is read.
        idle();
        assertTrue(GameHost.output().contains("game_channel=7, game_region=42,"));
    }

    @Test
    public void loginLogoutAndPay() {
        GameHost.start(new Intent());
        idle();
        invoke("UNISDK_LOGIN", "{channel:'BBG'}"); // no params: printed, no login
        assertEquals("[]", idle().toString());
        // An empty params object is enough for a login; the reply is event 1 with succ true and a
        // token beginning "token-".
        invoke("UNISDK_LOGIN", "{channel:'BBG',params:{}}");
        List<String> lua = idle();
        assertEquals(1, lua.size());
        assertTrue(lua.get(0), lua.get(0).matches("UNISDK_EVENT 1 \\{\"succ\":true,\"channel\":\"BBG\".*\"token\":\"token-.+"));
        // Logout answers with event 2, carrying only the channel.
        invoke("UNISDK_LOGOUT", "{channel:'BBG'}");
        assertEquals("[UNISDK_EVENT 2 {\"channel\":\"BBG\"}]", idle().toString());

        // The double's default answer to a pay is a cancel, so although the pay is printed with
        // pay_way google, the reply is event 3 with succ false and error_code PAY_CANCEL.
        invoke("UNISDK_PAY", "{channel:'BBG',orderId:'o1',params:{payProductID:'gem.60',cpOrderId:'o1'}}");
        assertTrue(GameHost.output().contains("BBGameSdk pay {pay_way=google, product_id=gem.60, cp_order_id=o1,"));
        lua = idle();
        assertEquals(1, lua.size());
        assertTrue(lua.get(0), lua.get(0).startsWith("UNISDK_EVENT 3 {\"succ\":false,\"channel\":\"BBG\""));
        assertTrue(lua.get(0).contains("\"error_code\":\"PAY_CANCEL\""));

        // Without payProductID the adapter never calls BBGameSdk pay (the count stays 1), yet
        // still answers Lua with a failed event 3 for order o2.
        invoke("UNISDK_PAY", "{channel:'BBG',orderId:'o2',params:{cpOrderId:'o2'}}");
        assertEquals(1, count("BBGameSdk pay "));
        assertTrue(idle().get(0).startsWith("UNISDK_EVENT 3 {\"succ\":false,\"channel\":\"BBG\",\"order_id\":\"o2\""));

        // From here the SDK double reports a paid purchase, so the same kind of pay now answers
        // succ true.
        BBGameSdk.defaultSdk().answerPaidForTest(true);
        invoke("UNISDK_PAY", "{channel:'BBG',orderId:'o3',params:{payProductID:'gem.60',cpOrderId:'o3'}}");
        lua = idle();
        assertEquals(1, lua.size());
        assertTrue(lua.get(0), lua.get(0).startsWith("UNISDK_EVENT 3 {\"succ\":true,\"channel\":\"BBG\""));
    }

    @Test
    public void roleCastsAndExit() {
        GameHost.start(new Intent());
        idle();
        // Customer service needs a known role: before any enterGame it is not opened.
        invoke("UNISDK_CAST", "{channel:'BBG',type:'CAST_SHOW_CUSTOMER'}");
        assertEquals(0, count("BBGameSdk openCustomerService"));
        // Without server_id the role is not submitted either.
        invoke("UNISDK_SET_PLAYER_INFO", "{channel:'BBG',type:'enterGame',params:{player_id:'r1',player_name:'Ann'}}");
        assertEquals(0, count("BBGameSdk submitRoleData"));
        invoke("UNISDK_SET_PLAYER_INFO", "{channel:'BBG',type:'enterGame',params:{player_id:'r1',player_name:'Ann',server_id:'s9'}}");
        // Absent fields default: role_level and zone_id come out as 1, and zone_name takes
        // server_id s9.
        assertTrue(GameHost.output().contains("BBGameSdk submitRoleData {role_id=r1, role_name=Ann, role_level=1, zone_id=1, zone_name=s9}"));
        // Once a role is set, customer service and pay both carry its role and zone fields.
        invoke("UNISDK_CAST", "{channel:'BBG',type:'CAST_SHOW_CUSTOMER'}");
        assertTrue(GameHost.output().contains("BBGameSdk openCustomerService {role_id=r1, role_name=Ann, zone_id=1, zone_name=s9}"));
        invoke("UNISDK_PAY", "{channel:'BBG',orderId:'o3',params:{payProductID:'gem.60',cpOrderId:'o3'}}");
        assertTrue(GameHost.output().contains("BBGameSdk pay {role_id=r1, role_name=Ann, zone_id=1, zone_name=s9, pay_way=google"));

        // exitGame clears the role, so customer service is refused again and its count stays at 1,
        // while the user center opens without a role.
        invoke("UNISDK_SET_PLAYER_INFO", "{channel:'BBG',type:'exitGame',params:{}}");
        invoke("UNISDK_CAST", "{channel:'BBG',type:'CAST_SHOW_CUSTOMER'}");
        assertEquals(1, count("BBGameSdk openCustomerService"));
        invoke("UNISDK_CAST", "{channel:'BBG',type:'CAST_SHOW_USER_CENTER'}");
        assertEquals(1, count("BBGameSdk openAccountCenter"));

        // Drains earlier callbacks so the exit reply, event 6, is the only item read.
        idle();
        invoke("UNISDK_EXIT", "{channel:'BBG'}");
        assertEquals("[UNISDK_EVENT 6 {\"channel\":\"BBG\",\"succ\":true}]", idle().toString());
    }

    @Test
    public void tokenAndTopicsAnswerAsyncCalls() {
        GameHost.start(new Intent());
        idle();
        // Replies are keyed by the cbid passed here; call 9 has no topic and gets no reply, so
        // three answers come back, in call order.
        LuaCall.async_call("UNISDK_ASYNC_CALL", 7, "{channel:'BBG',type:'ASYNC_GET_TOKEN'}", null);
        LuaCall.async_call("UNISDK_ASYNC_CALL", 8, "{channel:'BBG',type:'ASYNC_SUBSCRIBE_TOPIC',topic:'news'}", null);
        LuaCall.async_call("UNISDK_ASYNC_CALL", 9, "{channel:'BBG',type:'ASYNC_SUBSCRIBE_TOPIC'}", null);
        LuaCall.async_call("UNISDK_ASYNC_CALL", 10, "{channel:'BBG',type:'ASYNC_UNSUBSCRIBE_TOPIC',topic:'news'}", null);
        List<String> lua = idle();
        assertEquals(3, lua.size());
        assertTrue(lua.get(0), lua.get(0).matches("ASYNC_CALL 7 \\{\"code\":0,\"body\":\\{\"token\":\"fcm-.+\"}}"));
        assertEquals("ASYNC_CALL 8 {\"code\":0,\"body\":{}}", lua.get(1));
        assertEquals("ASYNC_CALL 10 {\"code\":0,\"body\":{}}", lua.get(2));
        // Subscribing to news and then unsubscribing prints the topic set each time, leaving it
        // empty.
        assertTrue(GameHost.output().contains("FirebaseMessaging topics [news]\nFirebaseMessaging topics []"));
    }

    /** Hands a message to the app's service for MESSAGING_EVENT, as the push service does. */
    @SuppressWarnings("unchecked")
    private static void push(Activity app, RemoteMessage message) throws Exception {
        // Builds the intent a pushed message arrives as, limited to this app's package so the
        // query finds the app's own handler.
        Intent intent = message.toIntent().setPackage(app.getPackageName());
        // The first service the manifest declares for that intent is the one started.
        String name = app.getPackageManager().queryIntentServices(intent, 0).get(0).serviceInfo.name;
        // Creates that service and delivers the intent as start command 1, as the platform would
        // for an incoming message.
        Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create().startCommand(0, 1);
    }

    @Test
    public void launchExtrasAndPushesWaitForLuaInit() throws Exception {
        // Only extras prefixed "ejoy:" are forwarded, with the prefix dropped (ejoy:url becomes
        // url); "plain" never appears.
        Intent launch = new Intent().putExtra("ejoy:url", "https://example.test/a").putExtra("plain", "x");
        Activity app = GameHost.start(launch).get();
        push(app, new RemoteMessage("fcm", Collections.singletonMap("ejoy:id", "5"), "Hi", "Body"));
        push(app, new RemoteMessage("fcm", Collections.singletonMap("ejoy:id", "6"), null, null));
        // A message with no ejoy: data produces no event at all, as the later list shows.
        push(app, new RemoteMessage("fcm", Collections.<String, String>emptyMap(), null, null));
        // Nothing reaches Lua before it reports its init finished; the launch and the pushes are
        // held until then.
        assertEquals("[]", idle().toString());

        // CAST_LUA_INIT_FINISH releases the held items in arrival order: the launch gives two
        // events with empty title and content, the titled push gives RECEIVED_INAPP, and the
        // untitled one gives SERVER_MESSAGE with only ext.
        invoke("UNISDK_CAST", "{channel:'BBG',type:'CAST_LUA_INIT_FINISH'}");
        // JSONObject escapes each slash as \/, so the url is matched in that form.
        String ext = "\"ext\":{\"url\":\"https:\\/\\/example.test\\/a\"}";
        assertEquals("[UNISDK_EVENT 4 {\"channel\":\"BBG\",\"type\":\"EVT_ON_SERVER_NOTIFICATION\",\"body\":{\"title\":\"\",\"content\":\"\"," + ext + "}}, "
                + "UNISDK_EVENT 4 {\"channel\":\"BBG\",\"type\":\"EVT_ON_SERVER_NOTIFICATION_OPEN\",\"body\":{\"title\":\"\",\"content\":\"\"," + ext + "}}, "
                + "UNISDK_EVENT 4 {\"channel\":\"BBG\",\"type\":\"EVT_ON_SERVER_NOTIFICATION_RECEIVED_INAPP\",\"body\":{\"title\":\"Hi\",\"content\":\"Body\",\"ext\":{\"id\":\"5\"}}}, "
                + "UNISDK_EVENT 4 {\"channel\":\"BBG\",\"type\":\"EVT_ON_SERVER_MESSAGE\",\"body\":{\"ext\":{\"id\":\"6\"}}}]", idle().toString());

        // After Lua init a push is handed over at once: the queue is read without idling the
        // looper.
        push(app, new RemoteMessage("fcm", Collections.singletonMap("ejoy:id", "7"), null, null));
        assertEquals("[UNISDK_EVENT 4 {\"channel\":\"BBG\",\"type\":\"EVT_ON_SERVER_MESSAGE\",\"body\":{\"ext\":{\"id\":\"7\"}}}]", GameHost.luaQueue().toString());
    }
}
