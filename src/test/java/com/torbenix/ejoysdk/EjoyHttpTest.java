/*
 * Tests the HTTP handlers against a MockWebServer started for each test. Requests are the JSON
 * built by req(), an url plus params, sent with HTTP_GET, HTTP_POST or HTTP_ADD_CERT; the byte
 * argument is the request body or the certificate. Replies arrive from the client's own threads,
 * so await() polls LuaCall.tick() against a deadline instead of idling the looper. It renders each
 * callback with its chunk, where the response body travels, after the JSON.
 */
package com.torbenix.ejoysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.xs.zys.GameHost;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Lua's HTTP calls (job L1), made through LuaCall on the started app's main thread as Lua makes them. */
@RunWith(RobolectricTestRunner.class)
public class EjoyHttpTest {
    @Rule
    public MockWebServer server = new MockWebServer();

    @Before
    public void startGame() {
        GameHost.start(new Intent());
        // Drops the startup callbacks so await() sees only this test's replies.
        GameHost.luaQueue();
    }

    @Test
    public void getAndPostReplyWithStatusHeadersAndBody() throws Exception {
        server.enqueue(new MockResponse().setBody("hello").addHeader("X-Reply", "r"));
        // For GET, request headers are given under params.headers.
        LuaCall.async_call("HTTP_GET", 1, req(url(), "{headers:{'X-Token':'t1'}}"), null);
        String get = awaitLast("ASYNC_CALL 1 ");
        assertTrue(get, get.startsWith("ASYNC_CALL 1 {\"status\":200,\"headers\":{"));
        // Response headers come back inside the JSON; the body follows it as the chunk.
        assertTrue(get, get.contains("\"X-Reply\":\"r\"") && get.endsWith("} hello"));
        RecordedRequest sent = server.takeRequest();
        // The client sends its own User-Agent.
        assertEquals("GET t1 EjoySDK-http-client", sent.getMethod() + " " + sent.getHeader("X-Token")
                + " " + sent.getHeader("User-Agent"));

        server.enqueue(new MockResponse().setResponseCode(201).setBody("made"));
        // Here the header sits directly in params rather than under headers and still reaches the
        // server; the byte argument becomes the body.
        LuaCall.async_call("HTTP_POST", 2, req(url(), "{'Content-Type':'text/plain'}"), "ping".getBytes());
        String post = awaitLast("ASYNC_CALL 2 ");
        assertTrue(post, post.startsWith("ASYNC_CALL 2 {\"status\":201,") && post.endsWith(" made"));
        sent = server.takeRequest();
        assertEquals("POST text/plain ping", sent.getMethod() + " " + sent.getHeader("Content-Type")
                + " " + sent.getBody().readUtf8());
    }

    @Test
    public void aFileDownloadReportsProgressThenTheReply() throws Exception {
        // A body of 20000 zero bytes, saved to a file because params names one.
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[20000])));
        File file = new File(EjoySDK.getInstance().getCtx().getCacheDir(), "dl.bin");
        LuaCall.async_call("HTTP_GET", 3, req(url(), "{file:'" + file.getPath() + "'}"), null);
        List<String> got = await("\"received\":-1");
        int n = got.size();
        // Progress events come first; the tail is the full-size progress event, then the reply,
        // then the event with received -1 that await stops on.
        assertTrue(got.toString(), n >= 3 && got.get(0).startsWith("HTTP_EVENT 3 {\"file\""));
        assertTrue(got.get(n - 3), got.get(n - 3).endsWith("\"received\":20000,\"total\":20000}"));
        assertTrue(got.get(n - 2), got.get(n - 2).startsWith("ASYNC_CALL 3 {\"status\":200,"));
        assertEquals(20000, file.length());
    }

    @Test
    public void failuresReplyWithTheirStatus() throws Exception {
        // Takes a free port and closes it again, so connecting there is refused.
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        LuaCall.async_call("HTTP_GET", 4, req("http://localhost:" + closed + "/", "{}"), null);
        // A refused connection answers status -1005, an unparsable url -1006 and a read timed out
        // by dataRetrievalTimeout -1002, each with no body.
        assertEquals("ASYNC_CALL 4 {\"status\":-1005}", awaitLast("ASYNC_CALL 4"));
        LuaCall.async_call("HTTP_GET", 5, req("no url", "{}"), null);
        assertEquals("ASYNC_CALL 5 {\"status\":-1006}", awaitLast("ASYNC_CALL 5"));
        server.enqueue(new MockResponse().setBody("late").setHeadersDelay(1, TimeUnit.SECONDS));
        // The 100 ms timeout is well under the 1 s header delay.
        LuaCall.async_call("HTTP_GET", 6, req(url(), "{dataRetrievalTimeout:100}"), null);
        assertEquals("ASYNC_CALL 6 {\"status\":-1002}", awaitLast("ASYNC_CALL 6"));
        server.enqueue(new MockResponse().setResponseCode(404).setBody("gone"));
        LuaCall.async_call("HTTP_GET", 7, req(url(), "{}"), null);
        String notFound = awaitLast("ASYNC_CALL 7");
        // An error status still answers normally, with its body.
        assertTrue(notFound, notFound.startsWith("ASYNC_CALL 7 {\"status\":404,") && notFound.endsWith(" gone"));
    }

    @Test
    public void anAddedCertificateIsTrustedForHttps() throws Exception {
        // A self-signed certificate for localhost, served over HTTPS by the mock server.
        HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false);
        server.enqueue(new MockResponse().setBody("secure"));
        // Bytes that are not a certificate are refused with succ false; the PEM text of the
        // server's certificate is accepted.
        LuaCall.async_call("HTTP_ADD_CERT", 8, "{name:'junk'}", "no certificate".getBytes());
        assertEquals("ASYNC_CALL 8 {\"succ\":false}", awaitLast("ASYNC_CALL 8"));
        LuaCall.async_call("HTTP_ADD_CERT", 9, "{name:'local'}", cert.certificatePem().getBytes());
        assertEquals("ASYNC_CALL 9 {\"succ\":true}", awaitLast("ASYNC_CALL 9"));

        // With the certificate added, the HTTPS GET succeeds.
        LuaCall.async_call("HTTP_GET", 10, req("https://localhost:" + server.getPort() + "/", "{}"), null);
        String reply = awaitLast("ASYNC_CALL 10");
        assertTrue(reply, reply.startsWith("ASYNC_CALL 10 {\"status\":200,") && reply.endsWith(" secure"));
    }

    private String url() {
        return "http://localhost:" + server.getPort() + "/";
    }

    /**
     * Wraps url and params into the request JSON the handlers read.
     */
    private static String req(String url, String params) throws Exception {
        return new JSONObject().put("url", url).put("params", new JSONObject(params)).toString();
    }

    private static String awaitLast(String prefix) throws InterruptedException {
        List<String> got = await(prefix);
        return got.get(got.size() - 1);
    }

    /** The Lua queue as "type id msg[ chunk]", filled by the client's threads, up to the first with mark. */
    private static List<String> await(String mark) throws InterruptedException {
        List<String> got = new ArrayList<>();
        // Gives up after 10 s, throwing with everything collected so far.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            EjoySDK.LuaCallbackAction a = LuaCall.tick();
            if (a == null) {
                // Replies come from other threads, so an empty queue means wait, not done.
                Thread.sleep(10);
                continue;
            }
            String s = a.cb_type + " " + a.cbid + " " + a.msg + (a.chunk == null ? "" : " " + new String(a.chunk));
            got.add(s);
            if (s.contains(mark)) {
                return got;
            }
        }
        throw new AssertionError("no " + mark + " in " + got);
    }
}
