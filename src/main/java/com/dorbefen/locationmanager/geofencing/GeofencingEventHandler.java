/*
 * Turns one Play Services geofencing event into posted events and stored records, then ends the
 * background task it was started under. All work runs from the constructor: the transition type
 * picks a debug sound and a label, the triggering geofence ids are logged, and the triggering
 * location gets extras for odometer, battery and motion state before a TSLocation is posted on the
 * EventBus. For each triggering geofence that GeofenceDAO knows, a GeofenceEvent is built, its
 * location persisted and the event posted. Each handled or skipped geofence leads to a stop of the
 * task identified by taskId, scheduled on the main looper one second later.
 */
package com.dorbefen.locationmanager.geofencing;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationStore;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.logger.TSMediaPlayer;
import com.dorbefen.locationmanager.plugin.PluginDetector;
import com.dorbefen.locationmanager.service.ActivityRecognitionService;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.dorbefen.tslocationmanager.Application;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class GeofencingEventHandler {
    public static String logTag = Application.decodeString("");
    /**
     * Background task held open while this event is handled; every delayed stop releases this id.
     */
    private final int taskId;
    private final Context context;

    /**
     * Handling runs synchronously inside construction, so creating the object is the whole action;
     * the fields must be assigned first because handleGeofenceEvent and its helpers read them.
     */
    public GeofencingEventHandler(Context context, GeofencingEvent geofencingEvent, int taskId) {
        this.taskId = taskId;
        this.context = context;
        handleGeofenceEvent(geofencingEvent);
    }

    /**
     * Posts to the main looper, so the stop runs on the main thread after delay ms whatever thread
     * calls this; with several triggering geofences it is called once per geofence, each posting
     * its own stop of the same taskId.
     */
    private void stopTaskDelayed(long delay) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                TSLog.logger.debug(logTag + Application.decodeString(""));
                BackgroundTaskManager.getInstance().stopBackgroundTask(context, taskId);
            }
        }, delay);
    }

    /**
     * Reuses the location's bundle or makes a new one, adds a marker and the odometer, then reads
     * battery state from the sticky battery broadcast.
     */
    private void addLocationExtras(Location location) {
        Bundle extras = location.getExtras();

        TSConfig config = TSConfig.getInstance(context);

        if (extras == null) {
            extras = new Bundle();
        }

        extras.putString(Application.decodeString(""), Application.decodeString(""));
        extras.putFloat(Application.decodeString(""), config.getOdometer());

        // registerReceiver with a null receiver registers nothing and returns the last sticky
        // intent, or null if there is none.
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Application.decodeString("")));

        if (batteryIntent != null) {
            int level = batteryIntent.getIntExtra(Application.decodeString(""), -1);
            int scale = batteryIntent.getIntExtra(Application.decodeString(""), -1);

            // Level as a fraction of scale, e.g. level 45 with scale 100 gives 0.45.
            float batteryLevel = (float) level / scale;

            extras.putFloat(Application.decodeString(""), batteryLevel);

            int status = batteryIntent.getIntExtra(Application.decodeString(""), -1);
            // A full battery counts as charging as well as an actively charging one.
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;

            extras.putBoolean(Application.decodeString(""), isCharging);
        }

        // Needed because a newly created bundle is not attached to the location until set.
        location.setExtras(extras);
    }

    private void handleGeofenceEvent(GeofencingEvent geofencingEvent) {
        String transitionName = Application.decodeString("");
        // If the transition is none of the three cases, sound stays empty and transitionName keeps
        // its initial value.
        String sound = "";
        switch(geofencingEvent.getGeofenceTransition()) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                sound          = Application.decodeString("");
                transitionName = Application.decodeString("");
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                sound          = Application.decodeString("");
                transitionName = Application.decodeString("");
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                sound          = Application.decodeString("");
                transitionName = Application.decodeString("");
                break;
        }

        TSMediaPlayer.getInstance().debug(context, sound);

        StringBuilder sb = new StringBuilder();
        sb.append(TSLog.header(Application.decodeString("") + transitionName));
        List<Geofence> geofences = geofencingEvent.getTriggeringGeofences();
        for (Geofence geofence : geofences) {
            String identifier = geofence.getRequestId();
            sb.append(TSLog.boxRow(identifier));
        }
        sb.append(Application.decodeString(""));
        TSLog.logger.info(sb.toString());

        Location location = geofencingEvent.getTriggeringLocation();

        addLocationExtras(location);

        TSConfig config = TSConfig.getInstance(context);
        GeofenceDAO geofenceDAO = GeofenceDAO.getInstance(context);

        TSLocationManager locationManager = TSLocationManager.getInstance(context);

        // Get the Extras bundle and add the current config state.
        Bundle extras = location.getExtras();
        extras.putBoolean(Application.decodeString(""), config.getIsMoving());
        extras.putFloat(Application.decodeString(""), config.getOdometer());

        // This posted location carries the current provider, unlike the per-geofence locations
        // built below.
        EventBus.getDefault().post(new TSLocation(
                context,
                location,
                ActivityRecognitionService.getMostProbableActivity(),
                locationManager.getCurrentLocationProvider())
        );
        for (Geofence geofence : geofencingEvent.getTriggeringGeofences()) {

            // A limit of zero means no geofence event is recorded or posted; each geofence only
            // schedules the task stop.
            if (config.getMaxRecordsToPersist() == 0) {
                stopTaskDelayed(1000);
                continue;
            }

            // Geofences missing from the local store are logged and skipped, with the task stop
            // still scheduled.
            TSGeofence tsGeofence = geofenceDAO.find(geofence.getRequestId());
            if (tsGeofence == null) {
                TSLog.logger.error(Application.decodeString("") + geofence.getRequestId());
                stopTaskDelayed(1000);
                continue;
            }

            TSLocation tsLocation = new TSLocation(
                    context,
                    location,
                    ActivityRecognitionService.getMostProbableActivity()
            );
            GeofenceEvent event = new GeofenceEvent(geofencingEvent, tsGeofence, tsLocation);
            // The location is persisted before the event is posted, so persistence is attempted
            // before listeners receive the event.
            persistLocation(event.getLocation());

            EventBus.getDefault().post(event);
        }
    }

    /**
     * Either hands the location to a PersistEvent subscriber, writes it to SQLite with optional
     * auto-sync, or skips it; the task stop comes from the sync callback on the auto-sync path and
     * is scheduled directly otherwise.
     */
    private void persistLocation(TSLocation tsLocation) {
        TSConfig config = TSConfig.getInstance(context);

        // Skip locations the config says should not be persisted.
        if (!config.shouldPersist(tsLocation)) {
            stopTaskDelayed(1000);
            return;
        }

        // A PersistEvent subscriber takes over persistence, but only while the plugin is active;
        // otherwise a warning is logged, and both branches fall through to the final stop.
        if (EventBus.getDefault().hasSubscriberForEvent(PersistEvent.class)) {
            if (PluginDetector.getInstance().isPluginActive(context)) {
                PersistEvent event = new PersistEvent(context, tsLocation, config.getParams());
                EventBus.getDefault().post(event);
            } else {
                TSLog.logger.warn(TSLog.warn(Application.decodeString("")));
            }
        } else {
            // Local storage is off when maxDaysToPersist is zero or persist is false.
            if ((config.getMaxDaysToPersist() == 0) || !config.getPersist()) {
                stopTaskDelayed(1000);
                return;
            }
            // Insert the location into SQLite.
            boolean recorded = LocationStore.getInstance(context).persist(tsLocation);

            if (recorded) {
                // With auto-sync, the stop waits for the sync callback, which schedules it on
                // success or failure.
                if (TSConfig.getInstance(context).getAutoSync()) {
                    BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);

                    bgGeo.sync(new TSSyncCallback() {
                        @Override
                        public void onSuccess(List<LocationModel> list) {
                            stopTaskDelayed(1000);
                        }
                        @Override
                        public void onFailure(String error) {
                            stopTaskDelayed(1000);
                        }
                    });
                    // Returning skips the final stop so the task is not ended before the sync
                    // reports back.
                    return;
                }
            } else {
                TSLog.logger.error(TSLog.error(Application.decodeString("") + tsLocation));
            }
        }

        // Reached after plugin hand-off, a failed insert, or a successful insert without
        // auto-sync.
        stopTaskDelayed(1000);
    }
}
