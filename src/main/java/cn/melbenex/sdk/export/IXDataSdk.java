package cn.melbenex.sdk.export;

import java.util.Map;

/**
 * Public entry point of the data SDK; XDataSdk.getInstance() returns the implementation.
 */
public interface IXDataSdk {

    /**
     * Must run first; the other calls can throw XDataException with SDK_UNINIT_STATE.
     */
    void onCreate(InitParam params, AgaConfig config, InitCallback cb);

    String getRunId();

    /**
     * 用于上传事件
     *
     * @param evtKey
     *            事件键
     * @param data
     *            事件内容
     * @throws XDataException
     *             异常信息可见XDataErrorCode
     */
    void commitEvent(String evtKey, Map<String, String> data) throws XDataException;

    /**
     * 和commitEvent一样，但同步上报
     *
     * @param evtKey
     *            事件键
     * @param data
     *            事件内容
     * @throws XDataException
     *             异常信息可见XDataErrorCode
     */
    void commitEventSync(String evtKey, Map<String, String> data) throws XDataException;

    /**
     * 用于更新初始化参数
     *
     * @param params 用变更的参数
     * @throws XDataException
     */
    void onUpdate(InitParam params) throws XDataException;

    void onPause();

    void onResume();

    void onDestroy();

    void setDebugMode(boolean debugMode);

    boolean isDebugMode();
}
