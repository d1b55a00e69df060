package com.torbenix.ejoysdk.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

/**
 * Handles one HttpClient.request: the body of a status below 400 goes to onSuccess, the error
 * stream of any other status to onFailure, and a thrown error to onFailure(Throwable).
 */
public abstract class HttpResponseHandler {

    public void onStart(HttpURLConnection connection) {
    }

    public void onFinish(HttpURLConnection connection) {
    }

    public void processResponse(HttpURLConnection connection) throws IOException {
        int status = connection.getResponseCode();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The whole body is read first, so every onProgressChanged call comes before onSuccess or
        // onFailure.
        readBody(connection, status, body);
        if (status < 400) {
            onSuccess(status, connection.getHeaderFields(), body.toByteArray());
        } else {
            onFailure(status, connection.getHeaderFields(), body.toByteArray());
        }
    }

    /**
     * Copies the body, or the error stream from status 400 on, into out, reporting progress
     * against the Content-Length (-1 when unknown).
     */
    protected void readBody(HttpURLConnection connection, int status, OutputStream out) throws IOException {
        // The same status test as processResponse, so the stream read matches the callback that
        // receives it.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        // getErrorStream gives null when the server sent no error body; the callback then gets an
        // empty array.
        if (in == null) {
            return;
        }
        // getContentLength is an int and is -1 when the length is unknown or too large for an int.
        long total = connection.getContentLength();
        long received = 0;
        byte[] buffer = new byte[8192];
        try {
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                received += n;
                // Called after every read with a growing count; total stays -1 throughout when the
                // length is unknown.
                onProgressChanged(received, total);
            }
        } finally {
            // Closed in finally, so a failing read or a throwing progress callback still releases
            // the stream.
            in.close();
        }
    }

    public void onProgressChanged(long bytesReceived, long totalBytes) {
    }

    public void onSuccess(int statusCode, Map<String, List<String>> headers, byte[] responseBody) {
    }

    public void onFailure(int statusCode, Map<String, List<String>> headers, byte[] responseBody) {
    }

    /**
     * The only abstract callback: every handler must deal with thrown errors.
     */
    public abstract void onFailure(Throwable error);
}
