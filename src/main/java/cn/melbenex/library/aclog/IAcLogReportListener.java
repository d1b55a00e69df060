package cn.melbenex.library.aclog;

public interface IAcLogReportListener {

    /**
     * Called when the upload finishes without error.
     */
    void onUploadSuccess();

    /**
     * 上传失败
     *
     * @param error 异常
     */
    void onUploadFailed(Exception error);

}
