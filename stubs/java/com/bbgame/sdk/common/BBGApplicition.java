package com.bbgame.sdk.common;

import android.app.Application;

/**
 * Stand-in for the BBG vendor SDK's application class: a plain Application.
 */
public class BBGApplicition extends Application {
}
