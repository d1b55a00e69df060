/*
 * Posts one log byte array as a multipart form to the configured apiServer on a network task, and
 * reports the outcome through the given callback. For https URLs the client uses a shared
 * SSLContext. Its trust manager first tries the CA certificates loaded from the config's caData,
 * keyed by the caData name, and falls back to the platform default trust manager when none of them
 * accepts the server chain. The context and the custom trust managers are held in static fields,
 * so they are built at most once per process and shared by every upload.
 */
package cn.melbenex.sdk.remote;

import android.text.TextUtils;
import android.util.Pair;
import android.webkit.URLUtil;

import cn.melbenex.library.log.NGLog;
import cn.melbenex.library.thread.TaskExecutor;
import cn.melbenex.library.thread.task.NGRunnable;
import cn.melbenex.library.thread.task.NGRunnableEnum;
import cn.melbenex.library.thread.task.NGRunnablePriority;
import cn.melbenex.sdk.core.XDataSdkImpl;
import cn.melbenex.sdk.upload.UploadClient;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

/**
 * 日志上传器，单次上传
 *
 */
public class LogUploader {

    private static final NGLog LOG = NGLog.createNGLog(LogUploader.class.getName());
    /**
     * Cached after the first successful build and never rebuilt. A caData set after that point is
     * not loaded, because loadCustomCerts runs only while this field is null.
     */
    private static SSLContext sslContext;
    /**
     * Maps the caData name to the trust manager built from its certificate. Each name is loaded
     * once, and the map is locked while it is filled.
     */
    private static Map<String, X509TrustManager> customTrustManagers = new HashMap<>();

    public static void uploadLog(final byte[] data, final UploadClient.SimpleCallback simpleCallback) {
        NGRunnable task = new NGRunnable(NGRunnableEnum.NETWORK, NGRunnablePriority.NORMAL) {
            @Override
            public void run() {
                String url = XDataSdkImpl.getInstance().getConfig().apiServer;
                OkHttpClient client = createClient(url);

                // The log bytes are sent as one form part named "data" with the file name
                // "xdata-log".
                MediaType MEDIA_TYPE_BINARY = MediaType.parse("binary/octet-stream");
                RequestBody requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("data", "xdata-log", RequestBody.create(MEDIA_TYPE_BINARY, data))
                        .build();
                Request request = new Request.Builder()
                        .url(url)
                        .post(requestBody)
                        .header("User-Agent", "AGA")
                        .build();

                try {
                    // Example: a reply of {"code":0} calls onSuccess(true), and {"code":5} calls
                    // onFailed(5). A reply with no code also counts as success, because optInt
                    // returns 0. A non-JSON reply or a missing body throws, and onFailed gets the
                    // exception message.
                    String result = client.newCall(request).execute().body().string();
                    int resultCode = new JSONObject(result).optInt("code");

                    if (resultCode == 0) {
                        simpleCallback.onSuccess(true);
                    } else {
                        simpleCallback.onFailed(resultCode);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    simpleCallback.onFailed(e.getMessage());
                }
            }
        };
        TaskExecutor.executeTask(task);
    }

    /**
     * If the URL is https but no SSLContext could be built, or the URL is plain http, the default
     * OkHttpClient is used instead.
     */
    private static OkHttpClient createClient(String url) {
        OkHttpClient client = null;
        if (URLUtil.isHttpsUrl(url)) {
            SSLContext sslContext = createSslContext();
            if (sslContext != null) {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.sslSocketFactory(sslContext.getSocketFactory());
                client = builder.build();
            }
        }
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }

    /**
     * Returns without loading anything when caData is missing, has an empty name, or has no bytes.
     * A name that is already in the map is skipped, so repeated calls do not parse the certificate
     * again.
     */
    private static void loadCustomCerts() {
        Pair<String, byte[]> certInfo =  XDataSdkImpl.getInstance().getConfig().caData;
        if (certInfo == null || TextUtils.isEmpty(certInfo.first) || certInfo.second == null) {
            return;
        }

        String url = certInfo.first;
        byte[] caData = certInfo.second;
        synchronized (customTrustManagers) {
            if (customTrustManagers.containsKey(url)) {
                return;
            }

            try {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                ByteArrayInputStream caInput = new ByteArrayInputStream(caData);
                if (caInput.available() < 0) {
                    return;
                }
                Certificate ca = cf.generateCertificate(caInput);
                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                // Loading with a null stream creates an empty keystore. A KeyStore must be loaded
                // before setCertificateEntry will accept the CA.
                keyStore.load(null, null);
                keyStore.setCertificateEntry("ca", ca);

                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                tmf.init(keyStore);

                // 取第一个X509TrustManager
                X509TrustManager x509tm = null;
                TrustManager[] tms = tmf.getTrustManagers();
                for (TrustManager tm : tms) {
                    if (tm instanceof X509TrustManager) {
                        x509tm = (X509TrustManager) tm;
                        break;
                    }
                }

                // Only one trust manager is kept for each name. Any parsing or keystore failure is
                // printed, and the name stays absent, so a later call tries again.
                if (x509tm != null) {
                    customTrustManagers.put(url, x509tm);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a TLS context whose single trust manager wraps the platform default one. It returns
     * null, and leaves the field null, when no default X509TrustManager exists or setup throws.
     */
    private static SSLContext createSslContext() {
        if (sslContext == null) {
            loadCustomCerts();
            try {
                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                // Passing a null KeyStore makes the factory use the system's default trusted CAs.
                tmf.init((KeyStore) null);

                X509TrustManager x509tm = null;
                TrustManager[] tms = tmf.getTrustManagers();
                for (TrustManager tm : tms) {
                    if (tm instanceof X509TrustManager) {
                        x509tm = (X509TrustManager) tm;
                        break;
                    }
                }
                if (x509tm == null) {
                    LOG.e("defaultTm is null");
                    return null;
                }

                final X509TrustManager finalDefaultTm = x509tm;
                X509TrustManager customTm = new X509TrustManager() {
                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return finalDefaultTm.getAcceptedIssuers();
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                        boolean ret = false;
                        // The chain is accepted as soon as any custom manager accepts it. Their
                        // rejections are swallowed, so the order in which the map is iterated does
                        // not change the result.
                        if (customTrustManagers != null && customTrustManagers.size() > 0) {
                            Set<String> keys = customTrustManagers.keySet();
                            for (String key : keys) {
                                try {
                                    X509TrustManager x509tm = customTrustManagers.get(key);
                                    x509tm.checkServerTrusted(chain, authType);
                                    LOG.i("use custom cert");
                                    ret = true;
                                    break;
                                } catch (CertificateException ce) {
                                    // do nothing
                                }
                            }
                        }
                        // Reached when no custom CA matched or none is loaded. The default manager
                        // then throws CertificateException if it also rejects the chain, which
                        // fails the handshake.
                        if (!ret) {
                            LOG.i("use default cert");
                            finalDefaultTm.checkServerTrusted(chain, authType);
                        }
                    }

                    @Override
                    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                        // Client certificate checks and the accepted-issuer list come only from
                        // the default manager; the custom CAs play no part in them.
                        finalDefaultTm.checkClientTrusted(chain, authType);
                    }
                };

                // Create an SSLContext that uses the custom TrustManager
                SSLContext context = SSLContext.getInstance("TLS");
                // No key managers are given, so no client certificate is presented. A null
                // SecureRandom leaves the platform default source in place.
                context.init(null, new TrustManager[] { customTm }, null);

                sslContext = context;
            } catch (Exception e) {
                e.printStackTrace();
                LOG.e("prepareCACertContext fail");
            }
        }

        return sslContext;
    }
}
