/*
 * Performs one blocking HTTP or HTTPS request per call through HttpURLConnection, configured from
 * a JSON params object with static defaults, and reports through the handler's onStart,
 * processResponse and onFinish, or onFailure. addCert turns X.509 certificate bytes into one trust
 * manager per name, kept in a static map shared by every instance. HTTPS requests then get a
 * socket factory whose trust manager tries each added certificate first and falls back to the
 * platform's default trust. The SSL context is built on the first HTTPS request after a
 * certificate is added and reused, yet later certificates still count because the wrapper reads
 * the live map on each handshake.
 */
package com.torbenix.ejoysdk.http;

import android.util.Log;
import android.webkit.URLUtil;

import com.torbenix.ejoysdk.utils.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

public abstract class HttpClient {

    private static final String tag = "ejoysdkHttp";
    /**
     * Values are in milliseconds; the params keys "connectionTimeout" and "dataRetrievalTimeout"
     * override them per request. They are public and static, so changing them affects every later
     * request from all clients.
     */
    public static int connectionTimeout = 20000;
    public static int dataRetrievalTimeout = 20000;
    public static boolean followRedirects = true;
    public static final String DEFAULT_USER_AGENT = "EjoySDK-http-client";

    /**
     * params must not be null, since its opt methods are called unchecked; a null ends in the
     * Throwable catch and so in onFailure. For POST and PUT, content must be non-null.
     */
    public void request(final HttpRequestMethod method, final String url, final JSONObject params, final byte[] content, final HttpResponseHandler handler) {
        HttpURLConnection urlConnection = null;
        try {
            URL resourceUrl;
            resourceUrl = new URL(url);
            // Only https URLs get the custom socket factory. With no added certificates
            // createCACertContext returns null, and the connection keeps the platform default.
            if (URLUtil.isHttpsUrl(url)) {
                HttpsURLConnection httpsURLConnection = (HttpsURLConnection)resourceUrl.openConnection();
                SSLContext sslContext = createCACertContext();
                if (sslContext != null) {
                    SSLSocketFactory socketFactory = sslContext.getSocketFactory();
                    if (socketFactory != null) {
                        httpsURLConnection.setSSLSocketFactory(socketFactory);
                    }
                }
                urlConnection = httpsURLConnection;
            } else {
                urlConnection = (HttpURLConnection) resourceUrl.openConnection();
            }

            // Example: params {"connectionTimeout":5000} gives a 5000 ms connect timeout, while
            // the read timeout stays at the 20000 default.
            urlConnection.setConnectTimeout(params.optInt("connectionTimeout", connectionTimeout));
            urlConnection.setReadTimeout(params.optInt("dataRetrievalTimeout", dataRetrievalTimeout));
            urlConnection.setUseCaches(false);
            urlConnection.setInstanceFollowRedirects(params.optBoolean("followRedirects", followRedirects));

            urlConnection.setRequestMethod(method.toString());
            urlConnection.setDoInput(true);

            //add or override headers
            addHeaders(urlConnection, params.optJSONObject("headers"));

            // onStart runs after the headers are set but before any body is written or the
            // response is read, so the handler can still adjust the request here.
            handler.onStart(urlConnection);

            // Only POST and PUT send a body. Their Content-Type comes from the top-level params
            // key, because addHeaders drops a Content-Type header.
            if (method == HttpRequestMethod.POST || method == HttpRequestMethod.PUT) {
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", params.optString("Content-Type"));
                urlConnection.setRequestProperty("Content-Length", Long.toString(content.length));
                // Fixed-length streaming sends the body without buffering it and expects exactly
                // content.length bytes, which matches the single write below.
                urlConnection.setFixedLengthStreamingMode(content.length);
                OutputStream os = urlConnection.getOutputStream();
                os.write(content);
            }
            handler.processResponse(urlConnection);
            handler.onFinish(urlConnection);
        } catch (IOException e) {
            handler.onFailure(e);
            e.printStackTrace();
        } catch (Throwable e) {
            handler.onFailure(e);
            e.printStackTrace();
        } finally {
            // Runs after success and failure alike, releasing the connection once the handler is
            // done with it.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Copies each header except Content-Type and sets the default agent only when no User-Agent
     * key is present. Example: {"Accept":"x"} sets Accept plus DEFAULT_USER_AGENT, while a null
     * headers object yields only the default agent.
     */
    private void addHeaders(URLConnection urlConnection, JSONObject headers) {
        boolean uaFlag = false;
        if (headers != null) {
            Iterator<String> i = headers.keys();
            while (i.hasNext()) {
                String name = i.next();
                String value = headers.optString(name);
                if (value!=null&&!name.equals("Content-Type")) {
                    urlConnection.setRequestProperty(name, value);
                }
                if(name.equals("User-Agent")){
                    uaFlag = true;
                }
            }
        }
        if (!uaFlag) {
            urlConnection.setRequestProperty("User-Agent", DEFAULT_USER_AGENT);
        }
    }

    /**
     * Built once, by the first request that finds certificates, and then reused by every client.
     */
    private static SSLContext sslContext;

    /**
     * Maps a caller-chosen name to a trust manager that holds only that certificate. It stays null
     * until addCert gets a non-empty chunk.
     */
    private static volatile Map<String, X509TrustManager> trustManagers = null;

    /**
     * Returns null when no certificate has been added or when the platform offers no X509 trust
     * manager; request then leaves the connection's default factory in place.
     */
    private static SSLContext createCACertContext() {
        if (trustManagers == null || trustManagers.size() == 0) {
            return null;
        }

        if (sslContext == null) {
            try {
                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                // A null KeyStore makes the factory load the system's default trusted CAs.
                tmf.init((KeyStore) null);

                X509TrustManager defaultTm = null;
                TrustManager tms[] = tmf.getTrustManagers();
                for(TrustManager tm:tms) {
                    if (tm instanceof X509TrustManager) {
                        defaultTm = (X509TrustManager) tm;
                        break;
                    }
                }
                if (defaultTm == null) {
                    Log.e(tag, "defaultTm is null");
                    return null;
                }

                final X509TrustManager finalDefaultTm = defaultTm;
                X509TrustManager tm = new X509TrustManager() {

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return finalDefaultTm.getAcceptedIssuers();
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] certs, String alg) throws CertificateException {
                        Set<String> keys = trustManagers.keySet();
                        boolean ret =  false;
                        for(String key : keys) {
                            try {
                                X509TrustManager x509tm = trustManagers.get(key);
                                x509tm.checkServerTrusted(certs, alg);
                                LogUtil.i(tag, "use custom cert");
                                ret = true;
                                break;
                            } catch (CertificateException e) {}
                        }

                        if (!ret) {
                            LogUtil.i(tag, "use default cert");
                            finalDefaultTm.checkServerTrusted(certs, alg);
                        }
                    }

                    @Override
                    public void checkClientTrusted(X509Certificate[] certs, String alg) throws CertificateException {
                        // Client certificates are judged by the default trust alone.
                        finalDefaultTm.checkClientTrusted(certs, alg);
                    }
                };

                SSLContext tmpSslContext = SSLContext.getInstance("TLS");
                // Null key managers mean no client certificate is offered, and a null random
                // source selects the default one.
                tmpSslContext.init(null, new TrustManager[] { tm }, null);
                sslContext = tmpSslContext;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(tag, "createCACertContext fail");
            }
        }

        return sslContext;
    }

    /**
     * A null or empty chunk fails at once. A name that is already present is only logged, and
     * neither handler callback runs for it. Each certificate gets its own key store, under the
     * alias "ca", so each name maps to one trust manager.
     */
    public void addCert(String name, byte[] chunk, AddCAHandler handler) {
        if (chunk == null || chunk.length == 0) {
            handler.onFailure();
            return;
        }

        try {
            // The map is created lazily, once, and is a concurrent map shared by every client,
            // since pool threads add to it while handshakes on others read it.
            synchronized (HttpClient.class) {
                if (trustManagers == null) {
                    trustManagers = new ConcurrentHashMap<String, X509TrustManager>();
                }
            }

            if (trustManagers.containsKey(name)) {
                Log.i(tag, "duplicate ca");
            } else {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                ByteArrayInputStream bis = new ByteArrayInputStream(chunk);
                if (bis.available() >= 0) {
                    // A malformed chunk throws here and is reported through the outer catch's
                    // onFailure.
                    Certificate ca = cf.generateCertificate(bis);
                    String keyStoreType = KeyStore.getDefaultType();
                    KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                    keyStore.load(null, null);
                    keyStore.setCertificateEntry("ca", ca);
                    String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                    tmf.init(keyStore);
                    X509TrustManager x509tm = null;
                    TrustManager tms[] = tmf.getTrustManagers();
                    for(TrustManager tm : tms) {
                        if (tm instanceof X509TrustManager) {
                            x509tm = (X509TrustManager) tm;
                            break;
                        }
                    }

                    if (x509tm != null) {
                        // Because the trust wrapper reads this map on each handshake, the new
                        // certificate applies even when the SSL context was built earlier.
                        trustManagers.put(name, x509tm);
                        handler.onSuccess();
                    } else {
                        handler.onFailure();
                    }
                } else {
                    handler.onFailure();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            handler.onFailure();
        }
    }

}
