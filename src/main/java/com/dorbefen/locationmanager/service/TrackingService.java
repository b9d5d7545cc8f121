/*
 * Registers one GPS listener with Android's LocationManager and handles each fix. For each fix it
 * adds the distance from the previous fix to the config's odometer, posts a TSLocation on the
 * default EventBus, stores it when the config allows, and hands the first fix to the start
 * callback. The listener lives in a static field. start and stop are synchronized on the class,
 * and start calls stop before registering, so at most one listener is registered.
 */
package com.dorbefen.locationmanager.service;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.data.sqlite.LocationStore;
import com.dorbefen.locationmanager.helper.TrackingHelper;
import com.dorbefen.locationmanager.location.TSLocation;

import org.greenrobot.eventbus.EventBus;

/** Asks Android's LocationManager for locations, and records each one. */
public class TrackingService {
    public static final int ERROR_PERMISSION_DENIED = 1;
    private static final long INTERVAL_MILLIS = 10000L;
    private static final float DISTANCE_FILTER = 10f;

    private static Listener listener;

    private static class Listener implements LocationListener {
        private final Context context;
        private TSLocationCallback callback;
        private Location last;

        Listener(Context context, TSLocationCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        public void onLocationChanged(Location location) {
            TSConfig config = TSConfig.getInstance(context);
            if (last != null) {
                // The odometer grows by the straight-line distance in meters between consecutive
                // fixes; the first fix after start only sets last.
                config.setOdometer(config.getOdometer() + last.distanceTo(location));
            }
            last = location;
            TSLocation tsLocation = new TSLocation(context, location, ActivityRecognitionService.getMostProbableActivity());
            EventBus.getDefault().post(tsLocation);
            if (config.shouldPersist(tsLocation)) {
                LocationStore.getInstance(context).persist(tsLocation);
            }
            if (callback != null) {
                callback.onLocation(tsLocation);
                // Only the first fix reaches the callback; later fixes are still posted and stored
                // but are not reported to it.
                callback = null;
            }
        }
    }

    /** Enables the config and starts location updates (tracking mode) or one fix (geofences only). */
    public static synchronized void start(Context context, TSLocationCallback callback) {
        TSConfig config = TSConfig.getInstance(context);
        // The config is marked enabled before the permission check, so it stays enabled even when
        // the callback gets ERROR_PERMISSION_DENIED.
        config.setEnabled(true);
        if (!TrackingHelper.hasPermission(context)) {
            callback.onError(ERROR_PERMISSION_DENIED);
            return;
        }
        stop(context);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        listener = new Listener(context.getApplicationContext(), callback);
        // Mode 1 asks for updates at most every 10 s and 10 m; any other mode asks for a single
        // fix. Both deliver on the main looper.
        if (config.getTrackingMode() == 1) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, INTERVAL_MILLIS, DISTANCE_FILTER, listener, Looper.getMainLooper());
        } else {
            locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, listener, Looper.getMainLooper());
        }
    }

    public static void changeTrackingMode(Context context, int mode, TSLocationCallback callback) {
        TSConfig.getInstance(context).setTrackingMode(mode);
        start(context, callback);
    }

    /** Stops the location updates. */
    public static synchronized void stop(Context context) {
        if (listener != null) {
            ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(listener);
            listener = null;
        }
    }
}
