/*
 * Drives the XDataSdk lifecycle through a message-driven state machine with four states: not
 * initialised, initialising, initialised and destroying. Callers post the public MSG_* codes.
 * NotInitState defers an init request and moves to InitingState, which calls the SDK and waits for
 * a success or failure message posted from the SDK callback. Only InittedState forwards resume,
 * pause, update and event commits to the SDK. A destroy request passes through DestroyingState
 * back to NotInitState. The set of committed event names is the shared state: commitEvent reads it
 * and destroy clears it.
 */
package com.torbenix.unisdk.jf;

import android.os.Bundle;
import android.os.Message;

import cn.melbenex.sdk.export.AgaConfig;
import cn.melbenex.sdk.export.InitCallback;
import cn.melbenex.sdk.export.InitParam;
import cn.melbenex.sdk.export.XDataException;
import cn.melbenex.sdk.export.XDataSdk;

import com.torbenix.ejoysdk.utils.LogUtil;
import com.torbenix.unisdk.jf.statemachine.State;
import com.torbenix.unisdk.jf.statemachine.StateMachine;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class XDataStateMachine extends StateMachine {
  private static final String TAG = "xdata#XDataStateMachine";

  /**
   * The machine posts these private codes to itself from the SDK callbacks and from onDestroy.
   * They are kept apart from the public 1 to 6 codes that callers send.
   */
  private static final int MSG_INIT_SUCCESS = 101;
  private static final int MSG_INIT_FAILED = 102;
  private static final int MSG_DESTROY_COMPLETE = 103;

  public static final int MSG_INIT = 1;
  public static final int MSG_ON_RESUME = 2;
  public static final int MSG_ON_PAUSE = 3;
  public static final int MSG_ON_DESTROY = 4;
  public static final int MSG_ON_UPDATE = 5;
  public static final int MSG_COMMIT_EVENT = 6;

  /**
   * Keys into the Map that MSG_INIT carries in msg.obj.
   */
  public static final String KEY_EVENT_INIT_PARAM = "initParam";
  public static final String KEY_EVENT_INIT_CONFIG = "initConfig";

  /**
   * Keys into the Bundle from msg.getData() of MSG_COMMIT_EVENT. KEY_EVENT_PARAM holds a nested
   * Bundle of event parameters.
   */
  public static final String KEY_EVENT_MSG = "event";
  public static final String KEY_EVENT_PARAM = "param";
  public static final String KEY_ONLY_ONCE = "isOnlyOnce";

  private NotInitState mNotInitState = new NotInitState();
  private InitingState mInitingState = new InitingState();
  private InittedState mInitedState = new InittedState();
  private DestroyingState mDestroyingState = new DestroyingState();

  /**
   * Holds the names of events the SDK accepted. commitEvent checks it for only-once events, and
   * onDestroy clears it so that such events can fire again after a re-init.
   */
  private Set<String> mCommittedXDataMsgSet = new HashSet<>();

  protected XDataStateMachine(String name) {
    super(name);

    addState(mNotInitState);
    addState(mInitingState);
    addState(mInitedState);
    addState(mDestroyingState);

    // Starting in NotInitState means nothing reaches the SDK before MSG_INIT.
    setInitialState(mNotInitState);
  }

  private void init(InitParam initParam, AgaConfig agaConfig) {
    boolean isDebug = false;
    XDataSdk.getInstance().setDebugMode(isDebug);

    LogUtil.i(TAG + " >> onCreate: " + initParam2String(initParam));
    // The SDK reports back through a callback. Both callbacks post a message instead of changing
    // state, so the transition happens in InitingState.processMessage.
    XDataSdk.getInstance().onCreate(initParam, agaConfig, new InitCallback() {
      @Override
      public void onSuccess() {
        Message msg = obtainMessage(MSG_INIT_SUCCESS);
        sendMessage(msg);
        LogUtil.i(TAG + " >> init finish");
      }

      @Override
      public void onFailed(int errCode, String errMsg) {
        // errCode and errMsg are dropped here. InitingState returns to NotInitState, where a later
        // MSG_INIT starts over.
        Message msg = obtainMessage(MSG_INIT_FAILED);
        sendMessage(msg);
      }
    });
  }

  private void onDestroy() {
    XDataSdk.getInstance().onDestroy();
    mCommittedXDataMsgSet.clear();
    // DestroyingState waits for this message before it returns to NotInitState.
    Message msg = obtainMessage(MSG_DESTROY_COMPLETE);
    sendMessage(msg);
    LogUtil.i(TAG + " >> onDestroy finish");
  }

  private void onResume() {
    XDataSdk.getInstance().onResume();
    LogUtil.i(TAG + " >> onResume finish");
  }

  private void onPause() {
    XDataSdk.getInstance().onPause();
    LogUtil.i(TAG + " >> onPause finish");
  }

  private void updateXDataParam(InitParam initParam) {
    LogUtil.i(TAG + " >> updateXDataParam: " + initParam2String(initParam));
    try {
      XDataSdk.getInstance().onUpdate(initParam);
    } catch (XDataException e) {
      LogUtil.e(TAG, " >> updateXDataParam failed: " + e.getMessage());
      e.printStackTrace();
    }
  }

  private void commitEvent(String event, Map<String, String> params, boolean isOnlyOnce) {
    // Every event the SDK accepts is recorded, not only those sent as only-once. So committing
    // "login" normally and then again with isOnlyOnce true skips the second call.
    if(isOnlyOnce && mCommittedXDataMsgSet.contains(event)) {
      LogUtil.i(TAG + " >> commitEvent ignored, is only once msg : " + event);
      return;
    }
    // Builds a log line only. A map {a=1} prints as "a=1," with a trailing comma.
    StringBuilder paramsPrintStr = new StringBuilder();
    if(params != null) {
      Set<String> keySet = params.keySet();
      for(String key : keySet) {
        paramsPrintStr.append(key).append("=").append(params.get(key)).append(",");
      }
    }
    LogUtil.i(TAG + " >> commitEvent: " + event + ", params: " + paramsPrintStr.toString());
    try {
      XDataSdk.getInstance().commitEvent(event, params);
      // The name is recorded only after the SDK accepts the event, so a thrown XDataException
      // leaves an only-once event open for a retry.
      mCommittedXDataMsgSet.add(event);
    } catch (XDataException e) {
      LogUtil.e(TAG, " >> commitEvent failed: " + e.getMessage());
      e.printStackTrace();
    }
  }

  private String initParam2String(InitParam param) {
    // Returns null for a null param, and the log concatenation prints it as "null".
    return param == null ? null :
        "InitParam> appId:" + param.appId + ", channelId:" + param.channelId + ", subChannelId:" + param.subChannelId
            + ", si:" + param.si + ", sdkVer:" + param.sdkVer + ", bizSrc:" + param.bizSrc + ", userType:"
            + param.userType + ", accountId:" + param.accountId + ", creator:" + param.creator + ", gameId:"
            + param.gameId
            + ", serverId:" + param.serverId + ", serverName:" + param.serverName + ", roleId:" + param.roleId
            + ", roleName:" + param.roleName + ", roleLevel:" + param.roleLevel;
  }

  public class NotInitState extends State {

    @Override public void enter() {
      LogUtil.i(TAG + "NotInitState enter >>");
    }

    @Override public void exit() {
      LogUtil.i(TAG + "NotInitState exit >>");
    }

    @Override public boolean processMessage(Message msg) {
      boolean retVal;
      switch (msg.what) {
        case MSG_INIT:
          // Deferred so that InitingState, entered next, gets the same MSG_INIT and makes the SDK
          // call.
          deferMessage(msg);
          transitionTo(mInitingState);
          retVal = HANDLED;
          break;
        default:
          // Messages other than MSG_INIT are deferred here rather than handled.
          deferMessage(msg);
          retVal = NOT_HANDLED;
          break;
      }
      return retVal;
    }
  }

  public class InitingState extends State {

    @Override public void enter() {
      LogUtil.i(TAG + "InitingState enter >>");
    }

    @Override public void exit() {
      LogUtil.i(TAG + "InitingState exit >>");
    }

    @Override public boolean processMessage(Message msg) {
      boolean retVal;
      switch (msg.what) {
        case MSG_INIT:
          InitParam initParam;
          AgaConfig agaConfig;
          // With no msg.obj, a default InitParam and AgaConfig are used. Otherwise obj must be a
          // Map holding both under the KEY_EVENT_INIT_* keys, or the casts throw.
          if (msg.obj != null) {
            Map<String, Object> map = (Map<String, Object>)msg.obj;
            initParam = (InitParam)map.get(KEY_EVENT_INIT_PARAM);
            agaConfig = (AgaConfig)map.get(KEY_EVENT_INIT_CONFIG);
          } else {
            initParam = new InitParam();
            agaConfig = new AgaConfig();
          }
          init(initParam, agaConfig);
          retVal = HANDLED;
          break;
        case MSG_INIT_SUCCESS:
          transitionTo(mInitedState);
          retVal = HANDLED;
          break;
        case MSG_INIT_FAILED:
          transitionTo(mNotInitState);
          retVal = HANDLED;
          break;
        default:
          // Lifecycle and event messages that arrive while the SDK is still starting are deferred.
          deferMessage(msg);
          retVal = NOT_HANDLED;
          break;
      }
      return retVal;
    }
  }

  public class InittedState extends State {

    @Override public void enter() {
      LogUtil.i(TAG + "InittedState enter >>");
    }

    @Override public void exit() {
      LogUtil.i(TAG + "InittedState exit >>");
    }

    @Override public boolean processMessage(Message msg) {
      boolean retVal;
      switch (msg.what) {
        case MSG_ON_RESUME:
          onResume();
          retVal = HANDLED;
          break;
        case MSG_ON_PAUSE:
          onPause();
          retVal = HANDLED;
          break;
        case MSG_ON_DESTROY:
          // Deferred so that DestroyingState gets the same destroy request and calls onDestroy
          // itself.
          deferMessage(msg);
          transitionTo(mDestroyingState);
          retVal = HANDLED;
          break;
        case MSG_ON_UPDATE:
          // msg.obj must be an InitParam, and null falls back to a default one.
          InitParam param = msg.obj == null ? new InitParam() : (InitParam)msg.obj;
          updateXDataParam(param);
          retVal = HANDLED;
          break;
        case MSG_COMMIT_EVENT:
          Bundle data = msg.getData();
          String event = data.getString(KEY_EVENT_MSG);
          // Bundle.getBoolean returns false when the key is absent, so events repeat by default.
          boolean isOnlyOnce = data.getBoolean(KEY_ONLY_ONCE);
          Bundle bundleParam = data.getBundle(KEY_EVENT_PARAM);
          commitEvent(event, BundleUtil.bundle2StrHashMap(bundleParam), isOnlyOnce);
          retVal = HANDLED;
          break;
        default:
          // A repeated MSG_INIT while initialised ends here and is not deferred.
          retVal = NOT_HANDLED;
          break;
      }
      return retVal;
    }
  }

  public class DestroyingState extends State {

    @Override public void enter() {
      LogUtil.i(TAG + " DestroyingState enter >>");
    }

    @Override public void exit() {
      LogUtil.i(TAG + "DestroyingState exit >>");
    }

    @Override public boolean processMessage(Message msg) {
      boolean retVal;
      switch (msg.what){
        case MSG_ON_DESTROY:
          onDestroy();
          retVal = HANDLED;
          break;
        case MSG_DESTROY_COMPLETE:
          transitionTo(mNotInitState);
          retVal = HANDLED;
          break;
        default:
          // Messages other than the two destroy codes are not deferred while destroying.
          retVal = NOT_HANDLED;
          break;
      }
      return retVal;
    }
  }
}
