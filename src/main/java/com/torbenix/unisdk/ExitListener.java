/*
 * Callbacks telling the game, per channel, whether an exit went ahead or was cancelled.
 */
package com.torbenix.unisdk;

public interface ExitListener {
    void onExit(String channel);

    void onCancel(String channel);
}
