package cn.gosdk.app;

import android.app.Application;

/**
 * Stand-in for the FT SDK's application class: a plain Application.
 */
public class FTSdkApplication extends Application {
}
