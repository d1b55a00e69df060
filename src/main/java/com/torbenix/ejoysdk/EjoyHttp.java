/*
 * Bridges Lua-side HTTP requests to one shared AsyncHttpClient. The get, post and addCert methods
 * read a JSON request and pick a handler that holds the callback id cbid. Later, that handler
 * packs the status and headers into JSON for LuaCall.onAsyncCallResponse. When the params name a
 * file, the body goes into that file through a handler that also sends HTTP_EVENT progress events,
 * ending with received -1. Transport errors become negative status codes via getErrorCode. A file
 * path that cannot be created is reported as status 0 with message FILE_ERROR, and then no request
 * is made.
 */
package com.torbenix.ejoysdk;

import com.torbenix.ejoysdk.http.AddCAHandler;
import com.torbenix.ejoysdk.http.AsyncHttpClient;
import com.torbenix.ejoysdk.http.FileHttpResponseHandler;
import com.torbenix.ejoysdk.http.HttpRequestMethod;
import com.torbenix.ejoysdk.http.HttpResponseHandler;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

public class EjoyHttp {
    public static String TAG = "EJOY HTTP";
    /**
     * Event name for the progress callbacks sent through EjoySDK.onLuaCallback by the file handler
     * and by testFile.
     */
    public static String HTTP_EVENT = "HTTP_EVENT";

    private static AsyncHttpClient clientInstance = null;

    /**
     * Maps a transport failure to a negative status, so Lua can tell it apart from real HTTP
     * codes. The order of tests matters: SocketTimeoutException is a subclass of
     * InterruptedIOException, so a timeout yields -1002 rather than -1003. The specific
     * IOException subclasses are tested before the IOException catch-all, -1006. A throwable that
     * is not an IOException falls through to -1100.
     */
    static int getErrorCode(Throwable error) {
        int status = -1100;
        if (error instanceof SSLException) {
            status = -1001;
        } else if (error instanceof SocketTimeoutException) {
            status = -1002;
        } else if (error instanceof InterruptedIOException) {
            status = -1003;
        } else if (error instanceof UnknownHostException) {
            status = -1004;
        } else if (error instanceof SocketException) {
            status = -1005;
        } else if (error instanceof IOException) {
            status = -1006;
        }
        return status;
    }
    /**
     * Registers the certificate bytes in _chunk under the request's "name" with the shared client,
     * and the outcome reaches Lua through EjoyAddCAHandler. If "name" is missing, getString
     * throws, the error is only printed, and no callback is sent for cbid.
     */
    public static void addCert(int cbid, JSONObject req, byte[] _chunk) {
        AsyncHttpClient client = getConfigedClient();

        try {
            String certName = req.getString("name");
            client.addCert(certName, _chunk, new EjoyAddCAHandler(cbid));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Starts an asynchronous GET with no body. The "params" object is handed to the client too,
     * and its "file" entry decides whether the response is kept in memory or written to a file.
     */
    public static void get(int cbid, JSONObject req, byte[] chunk) {
        AsyncHttpClient client = getConfigedClient();

        String url = req.optString("url");
        JSONObject params = req.optJSONObject("params");

        String file = params.optString("file");
        // optString gives an empty string for a missing key, so no "file" entry means an in-memory
        // response.
        if (file.equals("")) {
            client.request(HttpRequestMethod.GET, url, params, null, new EjoyHttpHandler(cbid));
        } else {
            File f = testFile(file, cbid);
            // When testFile returns null it has already reported the error to cbid, so no request
            // is sent.
            if (f != null) {
                client.request(HttpRequestMethod.GET, url, params, null, new EjoyFileHttpHandler(cbid, f));
            }
        }
    }

    /**
     * Same flow as get, except that chunk is sent as the request body.
     */
    public static void post(int cbid, JSONObject req, byte[] chunk) {
        AsyncHttpClient client = getConfigedClient();
        String url = req.optString("url");
        JSONObject params = req.optJSONObject("params");

        String file = params.optString("file");
        if (file.equals("")) {
            client.request(HttpRequestMethod.POST, url, params, chunk, new EjoyHttpHandler(cbid));
        } else {
            File f = testFile(file, cbid);
            if (f != null) {
                client.request(HttpRequestMethod.POST, url, params, chunk, new EjoyFileHttpHandler(cbid, f));
            }
        }
    }

    /**
     * Flattens multi-valued headers to their first value only; for example, two Set-Cookie values
     * become just the first. An entry with an empty list throws in get(0) and is skipped on its
     * own, while the other headers are kept. Null headers give an empty object.
     */
    private static JSONObject headersToJson(Map<String, List<String>> headers) {
        JSONObject ret = new JSONObject();
        if (headers != null) {
            for (Map.Entry<String, List<String>> i : headers.entrySet()) {
                try {
                    ret.put(i.getKey(), i.getValue().get(0));
                } catch (Exception e) {
                }
            }
        }

        return ret;
    }

    /**
     * Reports an in-memory response. HTTP success and HTTP failure produce the same JSON shape
     * (status, headers) plus the body bytes, so Lua decides by status.
     */
    static class EjoyHttpHandler extends HttpResponseHandler {
        private int cbid;

        public EjoyHttpHandler(int cbid) {
            this.cbid = cbid;
        }

        @Override
        public void onSuccess(int statusCode, Map<String, List<String>> headers, byte[] responseBody) {
            try {
                JSONObject resp = new JSONObject();
                resp.put("status", statusCode);
                resp.put("headers", headersToJson(headers));
                LuaCall.onAsyncCallResponse(cbid, resp, responseBody);
            } catch (JSONException ignored) {
            }
        }

        @Override
        public void onFailure(int statusCode, Map<String, List<String>> headers, byte[] responseBody) {
            try {
                JSONObject resp = new JSONObject();
                resp.put("status", statusCode);
                resp.put("headers", headersToJson(headers));
                LuaCall.onAsyncCallResponse(cbid, resp, responseBody);
            } catch (JSONException ignored) {
            }
        }

        /**
         * No HTTP response exists here, so only the mapped negative status is sent, without
         * headers or body.
         */
        @Override
        public void onFailure(Throwable error) {
            try {
                JSONObject resp = new JSONObject();
                resp.put("status", getErrorCode(error));
                LuaCall.onAsyncCallResponse(cbid, resp, null);
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * Writes the body into the given file instead of memory. Each outcome sends one response to
     * cbid, followed by a final progress event with received -1.
     */
    static class EjoyFileHttpHandler extends FileHttpResponseHandler {
        private int cbid;

        public EjoyFileHttpHandler(int cbid, File file) {
            super(file);
            this.cbid = cbid;
        }

        @Override
        public void onSuccess(int statusCode, Map<String, List<String>> headers, File file) {
            try {
                JSONObject resp = new JSONObject();
                resp.put("status", statusCode);
                resp.put("headers", headersToJson(headers));
                // Only status and headers go back; the body bytes are passed as null.
                LuaCall.onAsyncCallResponse(cbid, resp, null);
                sendProgressFinished();
            } catch (JSONException ignored) {
            }
        }

        @Override
        public void onFailure(int statusCode, Map<String, List<String>> headers, File file) {
            try {
                JSONObject resp = new JSONObject();
                resp.put("status", statusCode);
                resp.put("headers", headersToJson(headers));
                LuaCall.onAsyncCallResponse(cbid, resp, null);
                sendProgressFinished();
                // Removes the target file after a non-success status, so the requested path is
                // cleared after a failed download.
                this.file.delete();
            } catch (JSONException ignored) {
            }

        }

        @Override
        public void onFailure(Throwable throwable) {
            try {
                JSONObject resp = new JSONObject();
                resp.put("status", getErrorCode(throwable));
                LuaCall.onAsyncCallResponse(cbid, resp, null);
                sendProgressFinished();
                file.delete();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Forwards each progress step as an HTTP_EVENT with the target path, the bytes so far and
         * the total, e.g. received 512 of total 2048.
         */
        @Override
        public void onProgressChanged(long bytesReceived, long totalBytes) {
            try {
                JSONObject resp = new JSONObject();
                resp.put("file", file.getPath());
                resp.put("received", bytesReceived);
                resp.put("total", totalBytes);
                EjoySDK.getInstance().onLuaCallback(HTTP_EVENT, cbid, resp, null);
            } catch (JSONException ignored) {
            }
        }

        /**
         * A received value of -1 marks the end of progress for this file, whatever the outcome.
         * Every caller sends it after the response, so Lua sees the status first.
         */
        private void sendProgressFinished() {
            try {
                JSONObject resp = new JSONObject();
                resp.put("file", file.getPath());
                resp.put("received", -1);
                EjoySDK.getInstance().onLuaCallback(HTTP_EVENT, cbid, resp, null);
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * Turns the client's certificate callback into a response for cbid with "succ" set to true or
     * false.
     */
    static class EjoyAddCAHandler implements AddCAHandler {
        private int cbid;

        EjoyAddCAHandler(int cbid) {
            this.cbid = cbid;
        }

        @Override
        public void onSuccess() {
            try {
                JSONObject resp = new JSONObject();
                resp.put("succ", true);
                LuaCall.onAsyncCallResponse(cbid, resp, null);

            } catch (JSONException ignored) {
            }
        }

        @Override
        public void onFailure() {
            try {
                JSONObject resp = new JSONObject();
                resp.put("succ", false);
                LuaCall.onAsyncCallResponse(cbid, resp, null);
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * Creates the client on first use and returns that same instance to every later call, so
     * addCert, get and post all act on one client.
     */
    private static AsyncHttpClient getConfigedClient() {
        if (clientInstance == null) {
            clientInstance = new AsyncHttpClient();
        }
        return clientInstance;
    }

    /**
     * Checks that a file can be created at the path by creating and then deleting it, so a bad
     * download path fails before any network request. On IOException it sends status 0 with
     * message FILE_ERROR and a finished progress event, then returns null. Otherwise it returns
     * the File for the handler to write to.
     */
    private static File testFile(String file, int cbid) {
        File f = new File(file);
        try {
            f.createNewFile();
            f.delete();
        } catch (IOException e) {
            e.printStackTrace();
            try {
                JSONObject resp = new JSONObject();
                resp.put("status", 0);
                resp.put("message", "FILE_ERROR");
                LuaCall.onAsyncCallResponse(cbid, resp, null);

                // This finished event mirrors the one the file handler sends, so progress
                // listeners for this path also see an end.
                JSONObject event = new JSONObject();
                event.put("file", f.getPath());
                event.put("received", -1);
                EjoySDK.getInstance().onLuaCallback(HTTP_EVENT, cbid, event, null);
            } catch (JSONException ignored) {
            }

            f = null;
        }
        return f;
    }
}
