package cn.melbenex.sdk.upload;

/**
 * Callback types of the log upload.
 */
public class UploadClient {

    /**
     * Exactly one of the two is called per upload, on the upload's worker thread.
     */
    public interface SimpleCallback {
        void onSuccess(Object result);

        void onFailed(Object error);
    }
}
