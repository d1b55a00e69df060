/*
 * Passes error reports from Lua and C# code to every registered listener, tagging each report with
 * the logtype "lua" or "csharp". Listeners are kept in a static HashSet, so a null registration is
 * ignored, a listener added twice is called once, and the order of calls is not defined.
 */
package com.torbenix.ejoysdk;

import java.util.HashSet;
import java.util.Set;

public class EjoyCrash {

    private static Set<OnReceiveErrorListener> sErrListenerSet = new HashSet<>();

    public interface OnReceiveErrorListener {
        String LOGTYPE_LUA = "lua";
        String LOGTYPE_CSHARP = "csharp";

        void onReceiveError(String logtype, String error, String traceback);
    }

    /**
     * Each listener is called in turn on the caller's thread.
     */
    public static void onLuaError(String error, String traceback) {
        for (OnReceiveErrorListener listener : sErrListenerSet) {
            listener.onReceiveError(OnReceiveErrorListener.LOGTYPE_LUA, error, traceback);
        }
    }

    public static void onCSharpError(String error, String traceback) {
        for (OnReceiveErrorListener listener : sErrListenerSet) {
            listener.onReceiveError(OnReceiveErrorListener.LOGTYPE_CSHARP, error, traceback);
        }
    }

    public static void registerErrorListener(OnReceiveErrorListener lsn) {
        if (null != lsn) {
            sErrListenerSet.add(lsn);
        }
    }

    public static void unRegisterErrorListener(OnReceiveErrorListener lsn) {
        if (null != lsn) {
            sErrListenerSet.remove(lsn);
        }
    }

}
