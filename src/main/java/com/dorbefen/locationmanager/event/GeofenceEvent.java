/*
 * Wraps a transition's location after tagging it with the geofence's identifier, the event's
 * transition code and the geofence's extras, so the location's JSON carries the geofence with it.
 */
package com.dorbefen.locationmanager.event;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.google.android.gms.location.GeofencingEvent;

import org.json.JSONException;
import org.json.JSONObject;

/** A geofence transition: the location that triggered it, marked with the geofence. */
public class GeofenceEvent {
    private final TSLocation location;

    public GeofenceEvent(GeofencingEvent geofencingEvent, TSGeofence geofence, TSLocation location) {
        this.location = location;
        try {
            // setGeofence changes the TSLocation that was passed in, so the caller's object
            // carries the mark too.
            location.setGeofence(new JSONObject()
                    .put("identifier", geofence.getIdentifier())
                    .put("action", geofencingEvent.getGeofenceTransition())
                    .put("extras", geofence.getExtras()));
        } catch (JSONException e) {
            // The JSONException becomes unchecked, so the constructor declares no checked
            // exception.
            throw new IllegalStateException(e);
        }
    }

    public TSLocation getLocation() {
        return location;
    }
}
