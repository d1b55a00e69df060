package com.torbenix.unisdk;

/**
 * What an adapter hands back to the game outside the listeners: async call results and events.
 */
public interface SDKDelegate {
    /**
     * cbID carries back the id that the matching jsonAsyncCall was given.
     */
    void onAsyncCallResult(String functionName, int cbID, String msg, byte[] chunk);

    void onEvent(String channelName, String eventName, String params, byte[] chunk);
}
