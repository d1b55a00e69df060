package com.bbgame.sdk.event;

/**
 * Stand-in for the BBG vendor SDK: a receiver whose methods annotated with {@link Subscribe} get
 * the SDK's events.
 */
public abstract class SDKEventReceiver {
}
