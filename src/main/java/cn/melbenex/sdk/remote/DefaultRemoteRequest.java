/*
 * Builds the encrypted POST body and the URL for one named remote object. buildUrl encrypts the
 * body first and caches it, so the cipher spec is fixed before the URL goes out. Later buildBody
 * calls return that same cached body, and getEncryptSpec returns the spec used to decrypt the
 * reply. Subclasses supply the payload through getSelf and may change the host lookup by
 * overriding resolveHost.
 */
package cn.melbenex.sdk.remote;

import android.text.TextUtils;

import cn.melbenex.library.log.NGLog;
import cn.melbenex.sdk.core.XDataSdkImpl;
import cn.melbenex.sdk.crypto.CipherMode;
import cn.melbenex.sdk.crypto.CipherService;
import cn.melbenex.sdk.crypto.CipherSpec;
import cn.melbenex.sdk.request.route.HostConfigResolver;
import cn.melbenex.sdk.request.route.HostResolver;
import okhttp3.HttpUrl;
import okhttp3.RequestBody;

/**
 * 基础请求类，封装请求参数包装逻辑
 */
public class DefaultRemoteRequest implements RemoteRequest {

    private static NGLog LOG = NGLog.createNGLog(DefaultRemoteRequest.class.getName());

    private static CipherService ENCRYPTOR = new CipherService();
    private static String VERSION = "1.0";
    private static HostResolver hostResolver = new HostConfigResolver();

    private CipherSpec encryptSpec;
    private RequestBody cachedBody;

    public DefaultRemoteRequest() {
    }

    @Override
    public void setParams(RequestParams params) {
    }

    @Override
    public final String buildUrl(String objName) {

        // 必须先生成请求体，以生成加密参数匹配的秘钥信息
        cachedBody = buildBody();

        String url = null;
        HttpUrl originHost;

        String hostUrl = resolveHost(objName);
        if (TextUtils.isEmpty(hostUrl)) {
            hostUrl = XDataSdkImpl.getInstance().getConfig().apiServer;
        }
        // HttpUrl.parse returns null for text that is not an http or https URL. buildUrl then
        // returns null, and RemoteObject.execute skips the network call.
        originHost = HttpUrl.parse(hostUrl);

        if (originHost != null){
            HttpUrl.Builder urlBuilder = originHost.newBuilder();
            // For host H and objName "x", the result is H/x with the query ver=1.0, df set to the
            // RA mode name, cver set to the SDK version, and os=android. The df value does not
            // come from the body's own spec.
            urlBuilder.addPathSegment(objName).addQueryParameter("ver", VERSION).addQueryParameter("df", CipherMode.RA.toString()).addQueryParameter("cver", XDataSdkImpl.getVersion()).addQueryParameter("os", "android");
            url = urlBuilder.build().toString();

            LOG.d("Url:"+url);
        }
        return url;
    }

    /**
     * 供子类返回真实请求POJO，子类可以override并返回POJO，此处直接返回自身。
     * 在子类中，如果子类和POJO是相互包装关系，注意不要发生递归声明
     * @return POJO
     */
    protected Object getSelf() {

        return this;
    }

    @Override
    public final RequestBody buildBody() {

        RequestBody body;

        // Only the first build encrypts and sets encryptSpec; once buildUrl has cached the body,
        // the spec stays fixed. Before buildUrl runs, each direct call encrypts again and replaces
        // encryptSpec.
        if(cachedBody == null) {
            EncryptedRequest req = new EncryptedRequest().setData(getSelf());
            encryptSpec = req.getCipherSpec();
            body = req.toRequestBody(ENCRYPTOR);

            encryptSpec = req.getCipherSpec();
        }else{
            body = cachedBody;
        }

        return body;
    }

    @Override
    public CipherSpec getEncryptSpec() {

        // Stays null until buildBody has run at least once, so ResponseParser skips decryption for
        // a request that was never built.
        return encryptSpec;
    }

    protected String resolveHost(String objName) {
        return hostResolver.resolve(objName);
    }
}
