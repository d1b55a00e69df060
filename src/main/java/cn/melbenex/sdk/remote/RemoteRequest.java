/*
 * Gives RemoteObject the URL, encrypted body and cipher spec for one named request.
 */
package cn.melbenex.sdk.remote;

import cn.melbenex.sdk.crypto.CipherSpec;
import okhttp3.RequestBody;

/**
 * 创建请求信息，本接口并不负责构建请求响应
 */
public interface RemoteRequest {

    String buildUrl(String objName);
    void setParams(RequestParams params);
    RequestBody buildBody();
    CipherSpec getEncryptSpec();
}
