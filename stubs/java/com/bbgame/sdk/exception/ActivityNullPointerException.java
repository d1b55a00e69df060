package com.bbgame.sdk.exception;

/**
 * Stand-in for the BBG vendor SDK: thrown when a call is made without an activity.
 */
public class ActivityNullPointerException extends Exception {
    public ActivityNullPointerException(String message) {
        super(message);
    }
}
