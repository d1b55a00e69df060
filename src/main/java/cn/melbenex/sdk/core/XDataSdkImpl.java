/*
 * Drives the SDK's lifecycle and event intake. onCreate validates the parameters and then runs
 * initialization synchronously, moving through ordered states while it starts the initializer,
 * stats, GPS, request stats, heartbeat and app-state monitor. Events must be non-empty and not
 * reserved, and the SDK must be at least in STATE_NETWORK; the event then gets shared account
 * fields and goes to StatManager, either uploaded at once or committed for later sending.
 * App-state callbacks pause or resume the heartbeat, and each heartbeat uploads a record with
 * account and role fields. onDestroy persists and stops the modules and returns the state to
 * STATE_NONE.
 */
package cn.melbenex.sdk.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.melbenex.library.aclog.IAcLogReport;
import cn.melbenex.library.aclog.IAcLogReportListener;
import cn.melbenex.library.log.NGLog;
import cn.melbenex.sdk.d.heartbeat.HeartBeat;
import cn.melbenex.sdk.d.heartbeat.HeartBeatListener;
import cn.melbenex.sdk.d.helper.LocationHelper;
import cn.melbenex.sdk.state.AppStateMonitor;
import cn.melbenex.sdk.state.StateChangeListener;
import cn.melbenex.sdk.d.stats.AccountInfo;
import cn.melbenex.sdk.d.stats.EnvironmentInfo;
import cn.melbenex.sdk.d.stats.RoleInfo;
import cn.melbenex.sdk.d.stats.RequestStats;
import cn.melbenex.sdk.d.stats.SdkListener;
import cn.melbenex.sdk.event.ServiceImpl;
import cn.melbenex.sdk.export.AgaConfig;
import cn.melbenex.sdk.export.IXDataSdk;
import cn.melbenex.sdk.export.InitCallback;
import cn.melbenex.sdk.export.InitParam;
import cn.melbenex.sdk.export.XDataErrorCode;
import cn.melbenex.sdk.export.XDataException;
import cn.melbenex.sdk.remote.RemoteRequestFactory;
import cn.melbenex.sdk.stat.StatManager;
import cn.melbenex.sdk.utils.AppContext;
import cn.melbenex.sdk.utils.GsonProvider;
import cn.melbenex.sdk.utils.SdkInitializer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XDataSdkImpl implements IXDataSdk, StateChangeListener, SdkListener, HeartBeatListener {
    private static NGLog logger = NGLog.createNGLog(XDataSdkImpl.class.getName());
    /** SDK版本号 */
    private static final String VERSION = "1.0.10";

    /** SDK初始化状态值 */
    private static final int STATE_NONE = 0;
    /**
     * The state values rise in init order. Checks such as getInitState() < STATE_NETWORK depend on
     * this order, so events, getRunId and onUpdate are accepted from state 3 on.
     */
    private static final int STATE_INITIALIZING = 1;
    private static final int STATE_INITIALIZING_DATABASE = 2;
    private static final int STATE_NETWORK = 3;
    private static final int STATE_INITIALIZED = 4;

    /** 错误码 */
    private static final int CODE_NOT_INITIALIZED = XDataErrorCode.SDK_UNINIT_STATE;
    /**
     * CODE_EVENT_EMPTY and CODE_RESERVED_WORD share the same error code, so a caller cannot tell
     * an empty event from a reserved name by the code alone.
     */
    private static final int CODE_EVENT_EMPTY = XDataErrorCode.PARAMETER_ERROR;
    private static final int CODE_RESERVED_WORD = XDataErrorCode.PARAMETER_ERROR;
    /**
     * Passed to the failure callbacks when doInit catches an exception.
     */
    private static final int CODE_INITIALIZE_FAILED = -1;

    public static String getVersion() { return VERSION; }
    /**
     * Created on the first getInstance call, which locks the class.
     */
    private static XDataSdkImpl instance = null;
    private InitParam initParam = null;
    private boolean debugMode = false;

    /** SDK初始化状态 */
    private int initState = STATE_NONE;

    /** SDK的默认配置 */
    private AgaConfig config = new AgaConfig();

    private XDataSdkImpl() {
        resetInitState();
    }

    private int getInitState() {
        return initState;
    }

    private void resetInitState() {
        initState = STATE_NONE;
    }

    public synchronized static XDataSdkImpl getInstance() {
        if (instance == null) {
            instance = new XDataSdkImpl();
        }
        return instance;
    }

    public AgaConfig getConfig() {
        return config;
    }

    /**
     * Callbacks waiting for the result of the current init run. The list is emptied after each
     * success or failure notification.
     */
    private List<InitCallback> initCallbacks = new ArrayList<InitCallback>();

    /**
     * 资源恢复，进程回到前台的触发事件.
     */
    @Override
    public void onResume() {
        // Only GPS is resumed here; the heartbeat is paused and resumed from onStateChanged.
        LocationHelper.resumeGps();
    }

    /**
     * 资源暂停，进程转入后台的触发事件。
     */
    @Override
    public void onPause() {
        LocationHelper.pauseGps();
    }

    @Override
    public void setDebugMode(boolean flag) {
        this.debugMode = flag;
        // Only true loads the DEBUG log levels; false just clears the flag and leaves the logging
        // config already loaded.
        if (flag) {
            Map<String, String> configMap = new HashMap<String, String>();
            configMap.put("cn.melbenex.sdk", "DEBUG");
            configMap.put("cn.melbenex.library", "DEBUG");
            NGLog.loadConfig(configMap);
            logger = NGLog.createNGLog(XDataSdkImpl.class.getName());
        }
    }

    @Override
    public boolean isDebugMode() {
        return debugMode;
    }

    /**
     * Writes into the caller's map, replacing any entries the caller gave under these keys. time
     * is the current epoch time in milliseconds, written as a decimal string.
     */
    private void fillCommonFields(Map<String, String> data) {
        if (data != null) {
            data.put("time", "" + System.currentTimeMillis());
            data.put("uuid", AccountInfo.getSi());
            data.put("accountId", AccountInfo.getAccountId());
            data.put("personId", AccountInfo.getPersonId());
            data.put("creator", AccountInfo.getCreator());
            data.put("userType", AccountInfo.getUserType());
            data.put("ucid", AccountInfo.getUcid());
        }
    }

    /**
     * A name that matches any ReservedEvents constant is rejected with CODE_RESERVED_WORD.
     */
    private void checkReservedEvent(String event) throws XDataException {
        boolean inList = ReservedEvents.isReservedEvent(event);
        if (inList) {
            throw new XDataException(event + "\u662f\u5173\u952e\u5b57\uff0c\u7981\u6b62\u4f7f\u7528!", CODE_RESERVED_WORD);
        }
    }

    @Override
    public String getRunId() {
        // Returns null until init has reached STATE_NETWORK.
        if (getInitState() < STATE_NETWORK) {
            return null;
        }
        return EnvironmentInfo.getUuid();
    }

    @Override
    public void onHeartBeat() {
        logger.d("XDataSdk beep");
        // With no reporter, the heartbeat is skipped without any record.
        IAcLogReport acer = StatManager.getAcLogReport();
        if (acer != null) {
            Map<String, String> data = new HashMap<String, String>();

            fillCommonFields(data);

            // Role fields are added only when they are non-empty, so the record may lack them.
            if (!TextUtils.isEmpty(RoleInfo.getServerId())) {
                data.put("serverId", RoleInfo.getServerId());
            }
            if (!TextUtils.isEmpty(RoleInfo.getServerName())) {
                data.put("serverName", RoleInfo.getServerName());
            }
            if (!TextUtils.isEmpty(RoleInfo.getRoleId())) {
                data.put("roleId", RoleInfo.getRoleId());
            }
            if (!TextUtils.isEmpty(RoleInfo.getRoleName())) {
                data.put("roleName", RoleInfo.getRoleName());
            }
            if (!TextUtils.isEmpty(RoleInfo.getRoleLevel())) {
                data.put("roleLevel", RoleInfo.getRoleLevel());
            }
            data.put("event", ReservedEvents.HEARTBEAT);
            String jsonData = GsonProvider.getGson().toJson(data);
            // The upload result is not acted on; both callbacks are empty.
            acer.upload(jsonData, new IAcLogReportListener() {
                @Override
                public void onUploadSuccess() {
                }

                @Override
                public void onUploadFailed(Exception e) {
                }
            });
        }
    }


    @Override
    public void onHistoryData(String parameter) {
        // parameter is parsed as a JSON object of string values. A parse failure or any other
        // Throwable is only logged. The record is committed only when uploadInternalEvents is set
        // in the current config.
        if (!TextUtils.isEmpty(parameter)) {
            try {
                Map<String, String> jsonData = new Gson().fromJson(parameter, new TypeToken<Map<String, String>>() {
                }.getType());
                fillCommonFields(jsonData);
                if (getInstance().getConfig().uploadInternalEvents) {
                    StatManager.newStatItem("commit_event").add("event", ReservedEvents.LOG_STATINFO).add(jsonData).commit();
                }
            } catch (Throwable ex) {
                logger.e(ex);
            }
        }
    }

    /**
     * 是否处于前台状态
     */
    boolean foreground = true;

    @Override
    public void onStateChanged(int newState) {
        // STATE_HOME counts as background. An unknown state keeps the previous foreground value,
        // but resume or pause is still called again.
        switch (newState) {
            case AppStateMonitor.STATE_FOREGROUND:
                foreground = true;
                break;
            case AppStateMonitor.STATE_BACKGROUND:
                foreground = false;
                break;
            case AppStateMonitor.STATE_HOME:
                foreground = false;
                break;
            default:
                break;
        }
        if (foreground) {
            HeartBeat.getInstance().resume();
        } else {
            HeartBeat.getInstance().pause();
        }
    }

    @Override
    public synchronized void onCreate(InitParam param, AgaConfig config, InitCallback callback) {
        logger.d("onCreate");
        validateInitParam(param);

        switch (getInitState()) {
            case STATE_NONE:
                addInitCallback(callback);
                doInit(param, config);
                break;
            case STATE_INITIALIZING:
                logger.d("\u6b63\u5728\u521d\u59cb\u5316\u8fc7\u7a0b\u4e2d....");
                break;
            case STATE_INITIALIZING_DATABASE:
                logger.d("\u6b63\u5728\u521d\u59cb\u5316\u6570\u636e\u5e93....");
                break;
            case STATE_NETWORK:
                logger.d("\u521d\u59cb\u5316\u7f51\u7edc....");
                if (callback != null) {
                    callback.onSuccess();
                }
                break;
            case STATE_INITIALIZED:
                logger.d("\u5df2\u521d\u59cb\u5316\u6210\u529f.");
                if (callback != null) {
                    callback.onSuccess();
                }
                break;
        }

    }

    @Override
    public void onUpdate(InitParam param)throws XDataException {
        // A null param is ignored without error.
        if(param != null) {
            // The param is stored before the state check, so it is kept even when the call then
            // throws for an uninitialized SDK.
            this.initParam = param;

            if(getInitState() < STATE_NETWORK) {
                throw new XDataException("SDK\u672a\u521d\u59cb\u5316", CODE_NOT_INITIALIZED);
            }

            if (AppContext.getContext() != null) {
                SdkInitializer.getInstance().update(AppContext.getContext(),param,config);
            }
        }
    }

    /**
     * The checks run in order, and the first failure throws; initParam is set only when all of
     * them pass.
     */
    private void validateInitParam(InitParam param) throws IllegalArgumentException {
        if (param == null) {
            throw new IllegalArgumentException("\u53c2\u6570\u9519\u8bef\uff1a\u521d\u59cb\u5316\u53c2\u6570\u4e3a\u7a7a");
        }
        if (param.context == null) {
            throw new IllegalArgumentException("\u53c2\u6570\u9519\u8bef\uff1acontext\u4e3a\u7a7a");
        }
        if (TextUtils.isEmpty(param.appId)) {
            throw new IllegalArgumentException("\u53c2\u6570\u9519\u8bef\uff1aappId\u4e3a\u7a7a");
        }
        if (TextUtils.isEmpty(param.bizSrc)) {
            throw new IllegalArgumentException("\u53c2\u6570\u9519\u8bef\uff1abizSrc\u4e3a\u7a7a");
        }
        this.initParam = param;
    }


    /**
     * Runs synchronously on the caller's thread. On an exception the state returns to STATE_NONE,
     * so a later onCreate runs init again. Only callbacks queued before this call are notified of
     * the failure.
     */
    private void doInit(InitParam param, AgaConfig config) {
        if (getInitState() == STATE_NONE) {
            this.initState = STATE_INITIALIZING;
            logger.d("Initialize XData begin....");

            // The passed config replaces the default one and sets the debug flag.
            this.config = config;
            setDebugMode(config.debuggable);

            Context context = null;
            try {
                AppContext.init(param.context);
                // From here on, the application context is used rather than the context that was
                // passed in.
                context = param.context.getApplicationContext();
                // 注册RemoteService
                RemoteRequestFactory.getInstance().register(ServiceImpl.class);
                // 初始化XData
                SdkInitializer.getInstance().init(context, param, config);
                this.initState = STATE_INITIALIZING_DATABASE;

                StatManager.init(context);

                LocationHelper.startGps();

                // Events are accepted from this point, though modules are still being set up.
                this.initState = STATE_NETWORK;
                RequestStats.getInstance().loadStore(this);
                setupModules(config);
                // Runs after setupModules, so waiting callbacks see STATE_INITIALIZED.
                runInitCallbacks();

                logger.d("Initialize XData end.");
            } catch (Exception ex) {
                ex.printStackTrace();
                resetInitState();
                notifyInitFailed(CODE_INITIALIZE_FAILED, ex.getMessage());
            }
        }
    }

    private void setupModules(AgaConfig config) {
        this.debugMode = config.debuggable;

        // Applies the config again with initParam, which validateInitParam stored.
        SdkInitializer.getInstance().update(AppContext.getContext(), this.initParam, config);
        // 启动Heartbeat
        HeartBeat.getInstance().setListener(this);
        HeartBeat.getInstance().start();

        // 开启数据上送到服务器, 上传间隔不得小于30000毫秒
        StatManager.setHighPrioritySendInterval(config.uploadTime >= 30000 ? config.uploadTime : 30000);
        // 过期天数换算为毫秒
        StatManager.setLogExpiredTimeMillis(config.expire * 86400000L);

        // 设置统计日志最大的缓存条数
        StatManager.setPersistLogLimitCount(config.maxStoreSize);

        // 设置上传日志数量
        StatManager.setUploadLogOnceLimitCount(config.maxUploadCount);

        StatManager.startStat(AppContext.getContext());
        // The monitor is started before this instance is set as its listener.
        AppStateMonitor.getInstance().start();
        AppStateMonitor.getInstance().setListener(this);
        // This is the final state; doInit then notifies the queued callbacks.
        this.initState = STATE_INITIALIZED;
        logger.d("Initialize XData end.");
    }

    @Override
    public synchronized void onDestroy() {
        logger.d("onDestroy");
        // 停止Stat
        StatManager.persist();
        StatManager.stopStat();

        this.initParam = null;
        resetInitState();
        // 停止Heartbeat
        HeartBeat.getInstance().stop();
        // 停止StateMonitor
        AppStateMonitor.getInstance().stop();
        LocationHelper.pauseGps();
    }

    private void addInitCallback(InitCallback callback) {
        // A null callback is ignored.
        if (callback != null) {
            synchronized (initCallbacks) {
                initCallbacks.add(callback);
            }
        }
    }

    private void runInitCallbacks() {
        synchronized (initCallbacks) {
            // Callbacks run on the init thread while the initCallbacks lock is held, and, when
            // reached from onCreate, the instance monitor too.
            for (InitCallback cb : initCallbacks) {
                cb.onSuccess();
            }
            initCallbacks.clear();
        }
    }

    private void notifyInitFailed(int code, String msg) {
        synchronized (initCallbacks) {
            for (InitCallback cb : initCallbacks) {
                cb.onFailed(code, msg);
            }
            initCallbacks.clear();
        }
    }

    @Override
    public void commitEvent(String event, Map<String, String> data) throws XDataException {
        if (TextUtils.isEmpty(event)) {
            throw new XDataException("event\u53c2\u6570\u4e3a\u7a7a", CODE_EVENT_EMPTY);
        }

        if (data == null) {
            logger.w("\u53c2\u6570\u6570\u636e\u4e3a\u7a7a!");
            data = new HashMap<>();
        }
        checkReservedEvent(event);

        if (debugMode) {
            Log.d("XDataSdk", "event:[" + event + "] data:[" + GsonProvider.getGson().toJson(data) + "], current state:" + getInitState());
        }

        sendEvent(event, data);
    }


    @Override
    public void commitEventSync(String event, Map<String, String> data) throws XDataException {
        // Unlike commitEvent, this always uploads at once, whatever the event name.
        data = prepareEvent(event, data);
        if (getInitState() < STATE_NETWORK) {
            throw new XDataException("SDK\u672a\u521d\u59cb\u5316", CODE_NOT_INITIALIZED);
        }

        fillCommonFields(data);

        StatManager.newStatItem("commit_event").add("event", event).add(data).addLt().upload();
    }

    private void sendEvent(String event, Map<String, String> data) throws XDataException {
        // Events before STATE_NETWORK are rejected, not queued.
        if (getInitState() < STATE_NETWORK) {
            throw new XDataException("SDK\u672a\u521d\u59cb\u5316", CODE_NOT_INITIALIZED);
        }
        // 填充公共字段

        fillCommonFields(data);
        // Only the three names in isImmediateEvent are uploaded at once with addLt; all others are
        // committed for a later batch.
        if (isImmediateEvent(event)) {
            StatManager.newStatItem("commit_event").add("event", event).add(data).addLt().upload();
            if (debugMode) {
                Log.d("XDataSdk", "upload now:" + event);
            }
        } else {
            StatManager.newStatItem("commit_event").add("event", event).add(data).commit();
            if (debugMode) {
                Log.d("XDataSdk", "commit:" + event);
            }
        }
    }

    private Map<String, String> prepareEvent(String event, Map<String, String> data) throws XDataException {
        if (TextUtils.isEmpty(event)) {
            throw new XDataException("event\u53c2\u6570\u4e3a\u7a7a", CODE_EVENT_EMPTY);
        }

        if (data == null) {
            logger.w("\u53c2\u6570\u6570\u636e\u4e3a\u7a7a!");
            data = new HashMap<String, String>();
        }
        checkReservedEvent(event);

        if (debugMode) {
            Log.d("XDataSdk", "event:[" + event + "] data:[" + GsonProvider.getGson().toJson(data) + "]");
        }
        return data;
    }

    /**
     * 是否需要立即往服务器发送数据
     */
    private boolean isImmediateEvent(String evt) {
        // A null or empty name is never immediate.
        return !TextUtils.isEmpty(evt) && ("sdk.role.online".equals(evt)
                || "sdk.role.create".equals(evt)
                || "sdk.startup".equals(evt));
    }

}
