/*
 * Drives the JF channel end to end. Each test starts the activity through GameHost, sends
 * UNISDK_CAST JSON the way Lua does, and reads what a local MockWebServer received. Every request
 * gets the same success body. Uploads are multipart bodies whose "data" part is gzip holding one
 * JSON event per line, and events() unpacks them. The XData engine keeps its state machine across
 * starts, so stop() waits for NotInit before idling the main looper. Batched sends are reached by
 * moving the paused main looper forward in 30-second steps.
 */
package com.torbenix.unisdk.jf;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import cn.melbenex.sdk.d.heartbeat.HeartBeat;
import cn.melbenex.sdk.export.XDataSdk;
import com.torbenix.ejoysdk.LuaCall;
import com.torbenix.unisdk.jf.statemachine.StateMachine;
import com.xs.zys.GameHost;
import com.xs.zys.ZysMainActivity;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

/**
 * Job V2: Lua's UNISDK_CAST calls for channel JF, through SDKProxy, the JF adapter, XDataEngine and
 * the XData SDK to a collection server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class JfAdapterTest {
    /**
     * One server per test instance. Its url becomes api_server in initJf, and quit shuts it down.
     */
    private final MockWebServer server = new MockWebServer();
    private ActivityController<ZysMainActivity> game;

    @Before
    public void serverAnswersOk() {
        // Set before each test so that every request, whatever its path, is answered with code 0.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody("{\"code\":0}");
            }
        });
    }

    @After
    public void quit() throws Exception {
        // Skips a second stop for tests that already destroyed the activity themselves.
        if (!game.get().isDestroyed()) {
            stop();
        }
        server.shutdown();
    }

    /** Destroys the activity; once the state machine is back in NotInit, runs what XData posted. */
    private void stop() throws Exception {
        game.pause().stop().destroy();
        // Read by reflection on each call, because GameHost.start puts a new state machine into
        // the engine on every start.
        Field machine = XDataEngine.class.getDeclaredField("mXDataStateMachine");
        Field state = StateMachine.class.getDeclaredField("mState");
        machine.setAccessible(true);
        state.setAccessible(true);
        Object sm = machine.get(XDataEngine.getInstance());
        // Polls at most 500 times at 10 ms each, so about 5 s, then goes on even if NotInit was
        // never reached.
        for (int i = 0; i < 500 && !(state.get(sm) instanceof XDataStateMachine.NotInitState); i++) {
            Thread.sleep(10);
        }
        // Runs the work that XData posted to the main looper during shutdown, which the paused
        // looper holds until it is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void cast(String type, String json) throws Exception {
        // put replaces any channel or type keys already present in json, so every cast goes to
        // channel JF with the given type.
        LuaCall.invoke("UNISDK_CAST", new JSONObject(json).put("channel", "JF").put("type", type).toString(), null);
    }

    private void initJf() throws Exception {
        // server.url gives an absolute URL ending in /log/ on the server's local port.
        cast("CAST_INIT_JF", "{\"api_server\":\"" + server.url("/log/") + "\",\"channel_id\":\"ch1\"}");
    }

    private static void commit(String event, String params) throws Exception {
        // params is spliced in raw, so it must be a JSON object literal, and event must not
        // contain a quote.
        cast("CAST_COMMIT_EVENT", "{\"event_name\":\"" + event + "\",\"params\":" + params + "}");
    }

    /** The events of the next upload the server received: the JSON lines of its gzip part "data". */
    private List<JSONObject> upload() throws Exception {
        // Waits up to 10 s. A null result means nothing came, and the next line turns that into a
        // failure.
        RecordedRequest r = server.takeRequest(10, TimeUnit.SECONDS);
        assertNotNull("nothing reached the server", r);
        return events(r);
    }

    /** The JSON lines of the gzip part "data" of a multipart upload. */
    public static List<JSONObject> events(RecordedRequest r) throws Exception {
        byte[] body = r.getBody().readByteArray();
        // ISO-8859-1 maps each byte to exactly one char, so an index found in text is also a byte
        // offset into body.
        String text = new String(body, ISO_8859_1);
        // Finds the blank line that ends the headers of the part named data, and +4 skips the CRLF
        // CRLF itself. If that name is absent, the inner indexOf gives -1 and the search starts at
        // 0.
        int at = text.indexOf("\r\n\r\n", text.indexOf("name=\"data\"")) + 4;
        // Bytes after the gzip member, such as the closing multipart boundary, are ignored by
        // GZIPInputStream.
        GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(body, at, body.length - at));
        List<JSONObject> events = new ArrayList<>();
        // split drops trailing empty strings, so a final newline adds no empty event. A blank line
        // in the middle would make JSONObject throw.
        for (String line : new String(gz.readAllBytes(), UTF_8).split("\n")) {
            events.add(new JSONObject(line));
        }
        return events;
    }

    /** Lets the SDK's batched sends (every 30 s) come round until an uploaded event holds the text. */
    private List<JSONObject> sentUntil(String text) throws Exception {
        List<JSONObject> sent = new ArrayList<>();
        // At most 40 rounds, which is 20 minutes of looper time. The text is matched against the
        // serialized events; for example "start":"1" matches params {"start":"1"}.
        for (int i = 0; i < 40 && !sent.toString().contains(text); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            // A short wait, so a round with no upload simply moves on to the next 30 s step.
            RecordedRequest r = server.takeRequest(250, TimeUnit.MILLISECONDS);
            if (r != null) {
                sent.addAll(events(r));
            }
        }
        return sent;
    }

    @Test
    public void initThenACommittedEventReachesTheServerUntilTheActivityIsDestroyed() throws Exception {
        game = GameHost.start(new Intent());
        initJf();
        // An event with an empty name. The assertions below expect exactly one uploaded event, the
        // next one.
        commit("", "{}");
        commit("sdk.startup", "{\"k\":\"v\"}");

        List<JSONObject> events = upload();
        assertEquals(1, events.size());
        JSONObject e = events.get(0);
        assertEquals("sdk.startup", e.getString("event"));
        assertEquals("v", e.getJSONObject("params").getString("k"));
        assertEquals("1", e.getString("appId"));
        assertEquals("ch1", e.getJSONObject("envInfo").getJSONObject("chInfo").getString("ch"));
        // The run id exists while the SDK runs and is cleared by stop, as the checks after stop()
        // show.
        assertNotNull(XDataSdk.getInstance().getRunId());

        stop();
        assertNull(XDataSdk.getInstance().getRunId());
        // Still one request, so nothing more was uploaded during shutdown.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void roleEventRefreshesTheRoleOfLaterEvents() throws Exception {
        game = GameHost.start(new Intent());
        initJf();
        commit("sdk.role.online", "{\"player_id\":\"r7\",\"player_name\":\"Big Bob\",\"server_id\":\"s7\",\"uid\":\"u7\"}");
        JSONObject params = upload().get(0).getJSONObject("params");
        // The expected roleName has no space although player_name was "Big Bob". roleLevel is 1
        // although the cast gave no level.
        assertEquals("r7 BigBob s7 1", params.getString("roleId") + " " + params.getString("roleName") + " "
                + params.getString("serverId") + " " + params.getString("roleLevel"));
        // uid does not go into params. The next event shows it reappearing as accInfo.accountId.
        assertEquals(false, params.has("uid"));

        commit("sdk.startup", "{}");
        assertEquals("u7", upload().get(0).getJSONObject("envInfo").getJSONObject("accInfo").getString("accountId"));
    }

    @Test
    public void updateDataGivesLaterEventsTheRole() throws Exception {
        game = GameHost.start(new Intent());
        initJf();
        cast("CAST_UPDATE_DATA", "{\"player_id\":\"r9\",\"player_level\":\"12\",\"uid\":\"u9\",\"sub_channel_id\":\"sub9\"}");
        commit("sdk.startup", "{}");
        JSONObject env = upload().get(0).getJSONObject("envInfo");
        assertEquals("u9", env.getJSONObject("accInfo").getString("accountId"));
        assertEquals("sub9", env.getJSONObject("chInfo").getString("subCh"));

        // Runs the heartbeat runnable taken from the HeartBeat singleton directly, so a heartbeat
        // event is uploaded at once and carries the role from CAST_UPDATE_DATA.
        Field beat = HeartBeat.class.getDeclaredField("beatRunnable");
        beat.setAccessible(true);
        ((Runnable) beat.get(HeartBeat.getInstance())).run();
        JSONObject heartbeat = upload().get(0).getJSONObject("params");
        assertEquals("r9", heartbeat.getString("roleId"));
        assertEquals("12", heartbeat.getString("roleLevel"));
    }

    @Test
    public void startupSuccessSendsInstallOncePerAppUpdate() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // Fixes the package's last update time. Both starts below see the same value, and
        // sdk.install is expected only once across them.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(pkg).lastUpdateTime = 1700000000000L;
        game = GameHost.start(new Intent());
        initJf();
        commit("sdk.startup.success", "{\"start\":\"1\"}");
        // Collects uploads until the first startup.success arrives. Other events in the same
        // uploads, such as the install, are kept too.
        List<JSONObject> sent = sentUntil("\"start\":\"1\"");

        stop();
        // A second run of the app with the same update time.
        game = GameHost.start(new Intent());
        initJf();
        commit("sdk.startup.success", "{\"start\":\"2\"}");
        sent.addAll(sentUntil("\"start\":\"2\""));

        // each stored event once (the SDK sends one again if the app stopped before the answer came),
        // by name: events of the same millisecond go in any order
        Map<String, String> events = new HashMap<>();
        for (JSONObject e : sent) {
            // The key is the event's JSON without envInfo, so two copies that match in everything
            // else count once.
            e.remove("envInfo");
            events.put(e.toString(), e.getString("event"));
        }
        List<String> names = new ArrayList<>(events.values());
        // Sorted because HashMap values come back in no set order.
        Collections.sort(names);
        assertEquals("[sdk.install, sdk.startup.success, sdk.startup.success]", names.toString());
    }

    @Test
    public void commitsBeforeInitWaitForItInTheirOrder() throws Exception {
        game = GameHost.start(new Intent());
        // Sent before any CAST_INIT_JF, so both the role update and the event must wait for init.
        commit("sdk.role.create", "{\"player_id\":\"r3\",\"uid\":\"u3\"}");
        initJf();
        JSONObject e = upload().get(0);
        assertEquals("sdk.role.create", e.getString("event"));
        assertEquals("r3", e.getJSONObject("params").getString("roleId"));
        // the role update queued before the event was run before it
        assertEquals("u3", e.getJSONObject("envInfo").getJSONObject("accInfo").getString("accountId"));
    }
}
