/*
 * Callback receiving either a typed result or an error code with message.
 */
package cn.melbenex.sdk.d.helper;

public interface ResultCallback<T> {
    void onSuccess(T data);
    void onError(int code, String message);
}
