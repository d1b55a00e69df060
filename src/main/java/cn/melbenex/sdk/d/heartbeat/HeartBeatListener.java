package cn.melbenex.sdk.d.heartbeat;

/**
 * Called by HeartBeat at each beat.
 */
public interface HeartBeatListener {
    void onHeartBeat();
}
