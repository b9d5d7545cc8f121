/*
 * Turns the transition broadcast into a GeofencingEvent and passes it, together with an id from
 * BackgroundTaskManager.startBackgroundTask, to a new GeofencingEventHandler.
 */
package com.dorbefen.locationmanager.geofencing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.google.android.gms.location.GeofencingEvent;

/** Receives Play Services' geofence transitions and hands each to a GeofencingEventHandler. */
public class GeofencingEventReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.dorbefen.locationmanager.GEOFENCE_TRANSITION";

    @Override
    public void onReceive(Context context, Intent intent) {
        // fromIntent reads the transition, the geofence identifiers and the location from the
        // intent's extras.
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        int taskId = BackgroundTaskManager.getInstance().startBackgroundTask(context);
        new GeofencingEventHandler(context, event, taskId);
    }
}
