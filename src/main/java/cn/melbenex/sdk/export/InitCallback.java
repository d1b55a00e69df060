package cn.melbenex.sdk.export;

/**
 * Told once how IXDataSdk.onCreate ended.
 */
public interface InitCallback {
    void onSuccess();

    void onFailed(int errCode, String errMsg);
}
