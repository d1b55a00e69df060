/*
 * Saves a response to a file instead of memory: processResponse reuses the base class's readBody
 * to stream the body or error stream into file, closes it, then picks onSuccess or onFailure by
 * status.
 */
package com.torbenix.ejoysdk.http;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

/**
 * Streams the response body (or the error stream) into file, then ends in onSuccess or onFailure
 * with that file.
 */
public abstract class FileHttpResponseHandler extends HttpResponseHandler {
    protected File file;

    public FileHttpResponseHandler(File file) {
        this.file = file;
    }

    @Override
    public void processResponse(HttpURLConnection connection) throws IOException {
        int status = connection.getResponseCode();
        // Opening overwrites any existing file, and the file is created even when no stream is
        // read.
        OutputStream out = new FileOutputStream(file);
        try {
            readBody(connection, status, out);
        } finally {
            // Closing before the callbacks means they see the complete file.
            out.close();
        }
        if (status < 400) {
            onSuccess(status, connection.getHeaderFields(), file);
        } else {
            onFailure(status, connection.getHeaderFields(), file);
        }
    }

    public abstract void onSuccess(int statusCode, Map<String, List<String>> headers, File file);

    public abstract void onFailure(int statusCode, Map<String, List<String>> headers, File file);
}
