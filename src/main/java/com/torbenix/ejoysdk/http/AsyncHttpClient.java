/*
 * Runs the inherited blocking request and certificate-loading work on a cached thread pool, so
 * callers return at once and the handlers are called later on a pool thread. Each instance owns
 * its own pool, while the added certificates stay shared through the parent's static map.
 */
package com.torbenix.ejoysdk.http;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class AsyncHttpClient extends  HttpClient {

    private final ExecutorService threadPool = Executors.newCachedThreadPool();

    @Override
    public void request(final HttpRequestMethod method, final String url, final JSONObject params, final byte[] content, final HttpResponseHandler handler) {
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                AsyncHttpClient.super.request(method, url, params, content, handler);
            }
        });
    }

    @Override
    public void addCert(final String name, final byte[] chunk, final AddCAHandler handler) {
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                AsyncHttpClient.super.addCert(name, chunk, handler);
            }
        });
    }
}
