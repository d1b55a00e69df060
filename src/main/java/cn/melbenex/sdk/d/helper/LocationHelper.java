/*
 * Drives GPS updates according to the SDK config's gpsEnable flag. startGps and resumeGps register
 * the shared LISTENER with the GPS provider, and pauseGps removes it, so a pause/resume pair stops
 * and restarts updates. Every call does nothing when GPS is disabled in config, and any Throwable
 * is reported to StatInfoReporter with a tag naming the step that failed. The listener only logs
 * the coordinates it receives.
 */
package cn.melbenex.sdk.d.helper;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import cn.melbenex.library.log.NGLog;
import cn.melbenex.sdk.core.XDataSdkImpl;
import cn.melbenex.sdk.d.stats.StatInfoReporter;
import cn.melbenex.sdk.utils.AppContext;

public class LocationHelper {
    private static NGLog LOG = NGLog.createNGLog(LocationHelper.class.getName());
    /**
     * A single static instance is shared by all three methods, so removeUpdates in pauseGps
     * matches the listener registered by start or resume.
     */
    static LocationListener LISTENER = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            LOG.d("location = " + location);
            if (location != null) {
                LOG.d("Longitude: " + location.getLongitude());
                LOG.d("Latitude: " + location.getLatitude());
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    public static void startGps() {
        boolean enableGps = XDataSdkImpl.getInstance().getConfig().gpsEnable;
        if (enableGps) {
            try {
                // Unlike resume and pause, the context is not null-checked here; a failure inside
                // the try is caught and reported under the "initGPS" tag.
                LocationManager mgr = (LocationManager) AppContext.getContext().getSystemService(Context.LOCATION_SERVICE);
                if (mgr != null) {
                    // Requests updates no more often than every 60000 ms and only after at least
                    // 1.0 m of movement.
                    mgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000L, 1.0f, LocationHelper.LISTENER);
                }
            } catch (Throwable e) {
                StatInfoReporter.reportStatInfo("initGPS", e.getMessage());
            }
        }
    }

    public static void resumeGps() {
        boolean enableGps = XDataSdkImpl.getInstance().getConfig().gpsEnable;
        if (enableGps) {
            try {
                if (AppContext.getContext() != null) {
                    LocationManager mgr = (LocationManager) AppContext.getContext().getSystemService(Context.LOCATION_SERVICE);
                    if (mgr != null) {
                        mgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000L, 1.0f, LISTENER);
                    }
                }
            } catch (Throwable e) {
                StatInfoReporter.reportStatInfo("onResume", e.getMessage());
            }
        }
    }

    public static void pauseGps() {
        boolean enableGps = XDataSdkImpl.getInstance().getConfig().gpsEnable;
        if (enableGps) {
            try {
                if (AppContext.getContext() != null) {
                    LocationManager mgr = (LocationManager) AppContext.getContext().getSystemService(Context.LOCATION_SERVICE);
                    if (mgr != null) {
                        mgr.removeUpdates(LISTENER);
                    }
                }
            } catch (Throwable e) {
                StatInfoReporter.reportStatInfo("onPause", e.getMessage());
            }
        }
    }
}
