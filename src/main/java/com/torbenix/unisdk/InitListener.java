/*
 * Callbacks reporting an adapter's init result for its channel.
 */
package com.torbenix.unisdk;

public interface InitListener {
    void onInitSuccess(String channel);

    void onInitFailure(String channel, String msg);
}
