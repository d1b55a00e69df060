/*
 * Runs the analytics SDK singleton against a MockWebServer. Each test enqueues the server's
 * answers and calls onCreate with an AgaConfig pointing at the server. It then commits events,
 * advances the Robolectric main looper so StatService's send comes due, and reads back the POSTed
 * events. Other tests check init refusals and retries, and that onDestroy then onCreate leaves one
 * heartbeat and one state poll. They also cover the task queue's priority order, MainThread.post
 * replacing a queued runnable, and null config values.
 */
package cn.melbenex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;

import cn.melbenex.library.thread.TaskExecutor;
import cn.melbenex.library.thread.task.NGRunnable;
import cn.melbenex.library.thread.task.NGRunnableEnum;
import cn.melbenex.library.thread.task.NGRunnablePriority;
import cn.melbenex.library.thread.task.NGTaskRunnableWrapper;
import cn.melbenex.sdk.config.ConfigManager;
import cn.melbenex.sdk.d.heartbeat.HeartBeat;
import cn.melbenex.sdk.d.helper.MainThread;
import cn.melbenex.sdk.export.AgaConfig;
import cn.melbenex.sdk.export.IXDataSdk;
import cn.melbenex.sdk.export.InitCallback;
import cn.melbenex.sdk.export.InitParam;
import cn.melbenex.sdk.export.XDataErrorCode;
import cn.melbenex.sdk.export.XDataException;
import cn.melbenex.sdk.export.XDataSdk;
import cn.melbenex.sdk.request.route.HostConfig;
import cn.melbenex.sdk.state.AppStateMonitor;
import com.google.gson.JsonParser;
import com.torbenix.unisdk.jf.JfAdapterTest;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The analytics SDK driven through XDataSdk.getInstance() the way the JF adapter drives it, against
 * a collection server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class XDataSdkTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * The same instance in every test, which is why destroy calls onDestroy after each one.
     */
    private final IXDataSdk sdk = XDataSdk.getInstance();
    /**
     * One entry per callback, in order: "ok", or the error code and the message.
     */
    private final List<String> init = new ArrayList<>();

    @After
    public void destroy() throws Exception {
        sdk.onDestroy();
        server.shutdown();
    }

    private InitParam param(String appId) {
        InitParam p = new InitParam();
        p.context = RuntimeEnvironment.getApplication();
        p.appId = appId;
        p.bizSrc = "jf";
        return p;
    }

    private void create(InitParam p, boolean gps) {
        // Events go to the mock server's /log/ path; gps decides whether a location listener is
        // registered.
        AgaConfig c = new AgaConfig.Builder().setAgaApiServer(server.url("/log/").toString()).setGpsEnable(gps).build();
        sdk.onCreate(p, c, new InitCallback() {
            @Override
            public void onSuccess() {
                init.add("ok");
            }

            @Override
            public void onFailed(int errCode, String errMsg) {
                init.add(errCode + " " + errMsg);
            }
        });
    }

    private void answer(int... codes) {
        for (int code : codes) {
            // Each queued body answers one request. A code of 0 is taken as success and 1 as
            // failure, as failedSendKeepsTheRowsForTheNextSend relies on.
            server.enqueue(new MockResponse().setBody("{\"code\":" + code + "}"));
        }
    }

    private static Map<String, String> data(String key, String value) {
        return new HashMap<>(Collections.singletonMap(key, value));
    }

    /** Lets StatService's high-priority send come round (30 s). */
    private static void nextSend() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    }

    /** The events of the next POST the server received, read as the JF adapter's test reads them. */
    private List<JSONObject> received() throws Exception {
        // Sending runs off the test thread, so this waits up to 10 s; null means nothing arrived.
        RecordedRequest r = server.takeRequest(10, TimeUnit.SECONDS);
        assertNotNull("nothing reached the server", r);
        assertEquals("POST /log/", r.getMethod() + " " + r.getPath());
        return JfAdapterTest.events(r);
    }

    @Test
    public void failedSendKeepsTheRowsForTheNextSend() throws Exception {
        // The first send is refused with code 1, so the row stays, and the next send, answered
        // with 0, carries the same event.
        answer(1, 0);
        create(param("app1"), false);

        sdk.commitEvent("game.level", data("level", "8"));
        nextSend();
        assertEquals("8", received().get(0).getJSONObject("params").getString("level"));
        nextSend();
        assertEquals("8", received().get(0).getJSONObject("params").getString("level"));
    }

    @Test
    public void pauseResumeAndDestroyKeepCachedEvents() throws Exception {
        answer(0);
        // With fine location granted and gps on, create registers one location listener; onPause
        // removes it and onResume adds it back.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        create(param("app1"), true);
        sdk.onPause();
        assertEquals(0, shadowOf(lm).getLocationUpdateListeners().size());
        sdk.onResume();
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());

        sdk.commitEvent("game.level", data("level", "9"));
        // Destroyed with level 9 still cached, the event survives into the next create and goes
        // with its first send.
        sdk.onDestroy();
        create(param("app1"), false);
        nextSend();

        assertEquals("9", received().get(0).getJSONObject("params").getString("level"));
        assertEquals("[ok, ok]", init.toString());
    }

    /** The SDK's task scheduler queue hands out its HIGHER tasks (EnvironmentInfo's) first. */
    @Test
    public void higherPriorityTasksAreTakenFirst() {
        // PriorityBlockingQueue orders by the elements' natural order, so NGTaskRunnableWrapper's
        // compareTo decides; the tasks are offered lowest first, so the result cannot be insertion
        // order.
        PriorityBlockingQueue<NGTaskRunnableWrapper> queue = new PriorityBlockingQueue<>();
        for (NGRunnablePriority p : new NGRunnablePriority[] {NGRunnablePriority.LOWER, NGRunnablePriority.NORMAL, NGRunnablePriority.HIGHER}) {
            queue.offer(new NGTaskRunnableWrapper(new NGRunnable(NGRunnableEnum.NETWORK, p) {
                @Override
                public void run() {
                }
            }));
        }
        List<String> order = new ArrayList<>();
        while (!queue.isEmpty()) {
            order.add(queue.poll().getNGRunnable().getPriorityStr());
        }
        assertEquals("[Higher, Normal, Lower]", order.toString());
    }

    @Test
    public void refusals() throws Exception {
        assertEquals(XDataErrorCode.SDK_UNINIT_STATE,
                assertThrows(XDataException.class, () -> sdk.commitEvent("game.level", null)).getStatusCode());
        // Thrown from onCreate itself rather than reported through onFailed, which is why init
        // stays empty.
        assertThrows(IllegalArgumentException.class, () -> create(param(""), false));
        assertEquals("[]", init.toString());

        create(param("app1"), false);
        // The SDK's own heartbeat event name and an empty name are both refused as parameter
        // errors, and no refusal reaches the server.
        assertEquals(XDataErrorCode.PARAMETER_ERROR,
                assertThrows(XDataException.class, () -> sdk.commitEvent("sdk.heartbeat", null)).getStatusCode());
        assertEquals(XDataErrorCode.PARAMETER_ERROR,
                assertThrows(XDataException.class, () -> sdk.commitEvent("", null)).getStatusCode());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void createAgainAfterAFailedInitSucceeds() throws Exception {
        File db = RuntimeEnvironment.getApplication().getDatabasePath("agalog_stat.db");
        // A directory at the database path makes the store fail to open, and init reports code -1.
        // Once the directory is deleted, a second onCreate on the same singleton succeeds.
        assertTrue(db.mkdirs()); // the event store cannot be opened
        create(param("app1"), false);
        assertTrue(init.toString(), init.get(0).startsWith("-1 "));
        assertTrue(db.delete());
        create(param("app1"), false);
        assertEquals(2, init.size());
        assertEquals("ok", init.get(1));
    }

    /** onDestroy then onCreate: what the first run scheduled ends, and the new one polls and beats. */
    @Test
    public void recreateLeavesOneHeartbeatAndStatePoll() throws Exception {
        answer(0);
        // Reflection reads TaskExecutor's static scheduler, so the first run's queued tasks can
        // still be reached after the second create.
        Field executor = TaskExecutor.class.getDeclaredField("scheduledExecutor");
        executor.setAccessible(true);
        create(param("app1"), false);
        ScheduledThreadPoolExecutor first = (ScheduledThreadPoolExecutor) executor.get(null);
        sdk.onDestroy();
        // Waits past one state poll; a state still at -1 shows no poll ran after onDestroy.
        Thread.sleep(1500); // a state poll would have come round
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, AppStateMonitor.getInstance().getState());

        create(param("app1"), false);
        // Runs by hand each task the first run left queued; none of them may send a heartbeat
        // within 1 s.
        for (Runnable due : first.getQueue()) { // what the first run scheduled comes due
            due.run();
        }
        assertNull("a beat of the first run", server.takeRequest(1, TimeUnit.SECONDS));
        // The new poll reads a cached process entry for this pid as background.
        ActivityManager.RunningAppProcessInfo app = new ActivityManager.RunningAppProcessInfo("app", Process.myPid(), null);
        app.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(app));
        // Up to 100 tries of 100 ms, about 10 s in all, idling the main looper each time so the
        // work the poll posts there runs.
        for (int i = 0; i < 100 && AppStateMonitor.getInstance().getState() != AppStateMonitor.STATE_BACKGROUND; i++) {
            Thread.sleep(100); // the new poll comes round
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(AppStateMonitor.STATE_BACKGROUND, AppStateMonitor.getInstance().getState());

        // reopened after going to the background: the heartbeat beats again
        sdk.onDestroy();
        create(param("app1"), false);
        // Reflection fetches the beat runnable and runs it directly instead of waiting for its
        // schedule; the POST it makes starts with an sdk.heartbeat event.
        Field beat = HeartBeat.class.getDeclaredField("beatRunnable");
        beat.setAccessible(true);
        ((Runnable) beat.get(HeartBeat.getInstance())).run();
        assertEquals("sdk.heartbeat", received().get(0).getString("event"));
    }

    @Test
    public void postingARunnableAgainFromAnotherThreadReplacesTheQueuedOne() throws Exception {
        List<String> runs = new ArrayList<>();
        Runnable r = () -> runs.add("run");
        Thread other = new Thread(() -> {
            // Both posts come from a thread other than main with true as the second argument.
            // After the looper idles the runnable has run once, so the second post replaced the
            // first.
            MainThread.post(r, true);
            MainThread.post(r, true);
        });
        other.start();
        other.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, runs.size());
    }

    @Test
    public void configKeysSetToNullGiveNull() {
        ConfigManager config = ConfigManager.getInstance();
        // Keys present with JSON null give null, not the default "7", and null for the config
        // object.
        config.setPrimaryJson(JsonParser.parseString("{\"level\":null,\"route\":null}").getAsJsonObject());
        try {
            assertNull(config.getValue("level", String.class, "7"));
            assertNull(config.getConfigObject(HostConfig.class));
        } finally {
            // Clears the primary JSON even when an assert fails, since ConfigManager is a
            // singleton shared with the other tests.
            config.setPrimaryJson(null);
        }
    }
}
