/*
 * Holds an Android Location with a detected activity, optional provider JSON and an optional
 * geofence mark, and serializes them into the JSON that LocationStore saves and sync uploads.
 * toJson builds a new object on every call, so a geofence set afterwards shows in later output.
 * toString returns that JSON as text.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.location.DetectedActivity;

import org.json.JSONException;
import org.json.JSONObject;

/** A location as the library records, posts, stores and uploads it. */
public class TSLocation {
    private final Location location;
    private final DetectedActivity activity;
    private final JSONObject provider;
    /**
     * Null until setGeofence is called, as GeofenceEvent does.
     */
    private JSONObject geofence;

    public TSLocation(Context context, Location location, DetectedActivity activity) {
        this(context, location, activity, null);
    }

    public TSLocation(Context context, Location location, DetectedActivity activity, JSONObject provider) {
        this.location = location;
        this.activity = activity;
        this.provider = provider;
    }

    public Location getLocation() {
        return location;
    }

    /** Marks the location as the one that triggered this geofence event. */
    public void setGeofence(JSONObject geofence) {
        this.geofence = geofence;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("timestamp", location.getTime());
            json.put("coords", new JSONObject()
                    .put("latitude", location.getLatitude())
                    .put("longitude", location.getLongitude())
                    .put("accuracy", location.getAccuracy())
                    .put("speed", location.getSpeed())
                    .put("heading", location.getBearing())
                    .put("altitude", location.getAltitude()));
            // activity must be non-null here, or this line throws a NullPointerException.
            json.put("activity", new JSONObject()
                    .put("type", activity.getType())
                    .put("confidence", activity.getConfidence()));
            // putOpt skips null, so a null provider leaves the key out.
            json.putOpt("provider", provider);
            JSONObject extras = new JSONObject();
            Bundle bundle = location.getExtras();
            if (bundle != null) {
                for (String key : bundle.keySet()) {
                    // wrap turns bundle values into JSON forms, for example arrays and collections
                    // into JSONArray.
                    extras.put(key, JSONObject.wrap(bundle.get(key)));
                }
            }
            json.put("extras", extras);
            // Present only on locations marked by a geofence event.
            json.putOpt("geofence", geofence);
        } catch (JSONException e) {
            // put throws JSONException for a NaN or infinite number. It is rethrown unchecked, so
            // callers need no try block.
            throw new IllegalStateException(e);
        }
        return json;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
