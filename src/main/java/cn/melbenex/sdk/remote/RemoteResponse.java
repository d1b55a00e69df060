package cn.melbenex.sdk.remote;

import cn.melbenex.sdk.crypto.CipherSpec;

/**
 * A response RemoteObject fills from the raw body; the spec is the one its request was encrypted
 * with.
 */
public interface RemoteResponse {
    void parseResponse(byte[] body, CipherSpec encryptSpec);

    boolean isSuccess();

    int getCode();

    String getMessage();

    String describe();
}
