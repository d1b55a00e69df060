package com.torbenix.unisdk.jf.statemachine;

import android.os.Message;

/**
 * One state of a {@link StateMachine}. enter and exit run on the machine's thread when a
 * transition reaches or leaves the state; processMessage says whether it handled the message.
 */
public class State {
    public static final boolean HANDLED = true;
    public static final boolean NOT_HANDLED = false;

    public void enter() {
    }

    public void exit() {
    }

    /**
     * Every message reaching a plain State is logged by the machine as not handled.
     */
    public boolean processMessage(Message msg) {
        return NOT_HANDLED;
    }
}
