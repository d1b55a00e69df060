package cn.melbenex.sdk.state;

/**
 * Told each change of AppStateMonitor's state (STATE_FOREGROUND, STATE_BACKGROUND, STATE_HOME).
 */
public interface StateChangeListener {
    void onStateChanged(int newState);
}
