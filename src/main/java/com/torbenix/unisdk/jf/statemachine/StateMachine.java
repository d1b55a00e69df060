package com.torbenix.unisdk.jf.statemachine;

import android.os.Message;

import com.torbenix.ejoysdk.utils.LogUtil;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * A flat state machine. Messages may be sent from any thread and run one at a time on the
 * machine's own thread, in the current state. A transition asked for while a message runs takes
 * place after it: the old state exits, the new one enters, and the messages deferred until then
 * run next, in their order, before any newer message.
 */
public class StateMachine {
    private final String mName;
    private final Thread mThread;
    /**
     * Unbounded, so sendMessage never blocks the sender, whatever thread it runs on.
     */
    private final LinkedBlockingDeque<Message> mQueue = new LinkedBlockingDeque<>();
    /**
     * mDeferred and mDestState are touched only from processMessage on the machine's thread, so
     * they need no locking.
     */
    private final ArrayList<Message> mDeferred = new ArrayList<>();
    private State mState;
    private State mDestState;

    protected StateMachine(String name) {
        mName = name;
        mThread = new Thread(this::run, name);
        // A daemon thread, so the machine never keeps the process alive on its own.
        mThread.setDaemon(true);
    }

    /** Kept for the subclasses' calls: a transition names its own target, so no list is needed. */
    public final void addState(State state) {
    }

    /**
     * Must be set before start, because run enters this state first; null fails on the machine's
     * thread.
     */
    public final void setInitialState(State state) {
        mState = state;
    }

    public void start() {
        // A second start throws IllegalThreadStateException.
        mThread.start();
    }

    /** Only from processMessage: the transition happens once the current message is done. */
    public final void transitionTo(State destState) {
        // A second call while the same message runs overrides the first; only the last target is
        // entered.
        mDestState = destState;
    }

    /** Only from processMessage: the message runs again after the next transition. */
    public final void deferMessage(Message msg) {
        mDeferred.add(msg);
    }

    public final Message obtainMessage(int what) {
        Message msg = Message.obtain();
        msg.what = what;
        return msg;
    }

    public final void sendMessage(Message msg) {
        mQueue.add(msg);
    }

    public final void sendMessage(int what) {
        sendMessage(obtainMessage(what));
    }

    public final void sendMessage(int what, Object obj) {
        Message msg = obtainMessage(what);
        msg.obj = obj;
        sendMessage(msg);
    }

    private void run() {
        mState.enter();
        while (true) {
            Message msg;
            try {
                msg = mQueue.take();
            } catch (InterruptedException e) {
                // An interrupt ends the loop without calling exit on the current state.
                return;
            }
            if (!mState.processMessage(msg)) {
                LogUtil.i(mName + " >> message not handled: " + msg.what);
            }
            // Moving to the current state still runs its exit and enter.
            if (mDestState != null) {
                mState.exit();
                mState = mDestState;
                mDestState = null;
                mState.enter();
                // Walking backwards keeps their order. With deferred [a, b] and queue [c], adding
                // b and then a to the front gives [a, b, c].
                for (int i = mDeferred.size() - 1; i >= 0; i--) {
                    mQueue.addFirst(mDeferred.get(i));
                }
                // Without a transition, deferred messages stay here and do not run again.
                mDeferred.clear();
            }
        }
    }
}
