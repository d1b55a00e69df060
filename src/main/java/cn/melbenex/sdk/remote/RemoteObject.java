/*
 * Runs one remote call for a named request type and turns the reply into a response object of the
 * class given at creation. create looks up the request class in RemoteRequestFactory, so the
 * factory must be registered with that name first. execute builds the URL, which also builds and
 * encrypts the body, posts it, and hands the bytes and the request's cipher spec to the response's
 * parseResponse. Every failure path still calls the callback exactly once; the result is null only
 * when the response class cannot be instantiated.
 */
package cn.melbenex.sdk.remote;

import android.text.TextUtils;

import cn.melbenex.library.log.NGLog;
import cn.melbenex.library.thread.TaskExecutor;
import cn.melbenex.library.thread.task.NGRunnable;
import cn.melbenex.library.thread.task.NGRunnableEnum;
import cn.melbenex.library.thread.task.NGRunnablePriority;
import cn.melbenex.sdk.crypto.CipherSpec;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;

/**
 * 封闭异常处理并暴露异步执行方法请求的主要对象，不负责创建请求内容
 * @param <T>
 */
public class RemoteObject<T extends RemoteResponse> {

    private static final String TAG = "RemoteObject";
    private static final NGLog LOG = NGLog.createNGLog(RemoteObject.class.getName());

    private String objName;
    private Class<?> objClass;
    private RemoteRequest request;

    public RemoteObject(String objName,RemoteRequest req,Class<?> objClass) {

        this.objName = objName;
        this.request = req;
        this.objClass = objClass;
    }

    public static <T extends RemoteResponse> RemoteObject<T> create(String objName,Class<?> objClass) {

        return create(objName,objClass,null);
    }

    public static <T extends RemoteResponse> RemoteObject<T> create(String objName,Class<?> objClass,RequestParams params) {

        // A name that was never registered gives null here and throws IllegalArgumentException.
        // The params, possibly null, go to the request before any URL or body is built.
        RemoteRequest req = RemoteRequestFactory.getInstance().create(objName);
        if (req == null) {

            throw new IllegalArgumentException("Unknow Object name:" + objName + ",Call RemoteRequestFactory.init method before create RemoteObject.");
        }
        req.setParams(params);
        return new RemoteObject<>(objName,req,objClass);
    }

    protected T parseBody(byte[] body,CipherSpec encryptSpec) {

        T response = null;
        try {
            // objClass must have a public no-argument constructor. Any failure is logged and null
            // is returned, and execute then retries with an empty body.
            response = (T) objClass.newInstance();
            response.parseResponse(body,encryptSpec);
        } catch (Throwable e) {
            LOG.e(e);
        }
        return response;
    }

    /**
     * buildUrl must run before buildBody, because buildUrl caches the encrypted body and fixes the
     * spec that getEncryptSpec returns for decryption. Any exception, including a missing response
     * body, is logged and leaves obj null.
     */
    protected void execute(Callback<T> callback) {
        T obj = null;
        try{
            String url = request.buildUrl(objName);
            RequestBody reqBody = request.buildBody();
            // An unparseable host gives an empty URL, and then no request is sent.
            if (!TextUtils.isEmpty(url) && reqBody != null) {

                OkHttpClient client = new OkHttpClient();
                Request httpRequest = new Request.Builder().url(url).post(reqBody).header("User-Agent", "AGA").build();
                Response response = client.newCall(httpRequest).execute();
                ResponseBody responseBody = response.body();

                // The body is parsed whatever the HTTP status code is. A non-2xx reply is judged
                // only by its content.
                obj = parseBody(responseBody.bytes(),request.getEncryptSpec());
                responseBody.close();
            }
        } catch (IOException e) {
            LOG.w(e.getMessage());
        } catch (Throwable e) {
            LOG.w(e.getMessage());
        }

        // Parsing an empty body sets the error state in ResponseParser, so callers get a failure
        // object instead of null whenever the class can be instantiated.
        if (obj == null) {
            obj = parseBody(null,request.getEncryptSpec());
        }

        callback.onResult(obj);

    }

    public interface Callback<T> {
        void onResult(T result);
    }

    /**
     * The call and the callback both run on a NETWORK-category executor task, not on the calling
     * thread.
     */
    public void requestAsync(Callback<T> callback) {
        NGRunnable task = new NGRunnable(NGRunnableEnum.NETWORK, NGRunnablePriority.NORMAL) {
            @Override
            public void run() {
                execute(callback);
            }
        };
        TaskExecutor.executeTask(task);
    }

    @Override
    public String toString() {

        String ret = "{";
        ret += "RemoteRequest:" + request + ",";
        ret += "ObjClass:" + objClass.toString();

        return ret + "}";
    }
}
