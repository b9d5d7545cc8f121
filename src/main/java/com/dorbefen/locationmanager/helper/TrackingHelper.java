/*
 * Checks location permission and, when the stored config says tracking is enabled, starts
 * TrackingService with a callback that only logs the outcome.
 */
package com.dorbefen.locationmanager.helper;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;

public class TrackingHelper {
    /** True when the app may read the device's location. */
    public static boolean hasPermission(Context context) {
        // Either permission is enough; coarse alone passes.
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /** Starts tracking when the config is enabled and permission is granted. */
    public static void initializeTracking(Context context) {
        // Returns silently when tracking is disabled or permission is missing: nothing starts and
        // nothing is reported.
        if (!TSConfig.getInstance(context).getEnabled() || !hasPermission(context)) {
            return;
        }
        // The callback logs the location or the error code; nothing is passed back to the caller.
        TrackingService.start(context, new TSLocationCallback() {
            @Override public void onLocation(TSLocation location) {
                TSLog.logger.info("Tracking started: " + location);
            }
            @Override public void onError(Integer errorCode) {
                TSLog.logger.error(TSLog.error("Tracking failed to start: " + errorCode));
            }
        });
    }
}
