/*
 * Application subclass whose onCreate only delegates to BBGApplicition.
 */
package com.torbenix.unisdk.bbgame;

import com.bbgame.sdk.common.BBGApplicition;

public class VendorApplication extends BBGApplicition {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
