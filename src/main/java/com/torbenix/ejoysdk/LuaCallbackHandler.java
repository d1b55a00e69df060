package com.torbenix.ejoysdk;

/**
 * Runs Lua callbacks on the thread that owns the Lua state; the game hands one to
 * {@link EjoySDK#init}.
 */
public interface LuaCallbackHandler {
    void post(Runnable runnable);
}
