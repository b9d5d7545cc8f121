/*
 * Describes a circular geofence whose fields are final and are set only through its Builder. build
 * checks that an identifier, both coordinates and a positive radius are present before it creates
 * the geofence, and throws the nested Exception otherwise. GeofenceDAO stores these fields and
 * rebuilds geofences through the same Builder.
 */
package com.dorbefen.locationmanager.geofence;

import org.json.JSONObject;

/** A circular region to monitor. */
public class TSGeofence {
    /** Thrown by {@link Builder#build()} for a geofence that can't be monitored. */
    public static class Exception extends java.lang.Exception {
        /**
         * Inside TSGeofence the name Exception means this class, so the throws clause of build
         * refers to it rather than to java.lang.Exception.
         */
        public Exception(String message) {
            super(message);
        }
    }

    private final String identifier;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final boolean notifyOnEntry;
    private final boolean notifyOnExit;
    private final boolean notifyOnDwell;
    private final int loiteringDelay;
    private final JSONObject extras;

    private TSGeofence(Builder builder) {
        identifier = builder.identifier;
        latitude = builder.latitude;
        longitude = builder.longitude;
        radius = builder.radius;
        notifyOnEntry = builder.notifyOnEntry;
        notifyOnExit = builder.notifyOnExit;
        notifyOnDwell = builder.notifyOnDwell;
        loiteringDelay = builder.loiteringDelay;
        extras = builder.extras;
    }

    public String getIdentifier() { return identifier; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public float getRadius() { return radius; }
    public boolean getNotifyOnEntry() { return notifyOnEntry; }
    public boolean getNotifyOnExit() { return notifyOnExit; }
    public boolean getNotifyOnDwell() { return notifyOnDwell; }
    public int getLoiteringDelay() { return loiteringDelay; }
    public JSONObject getExtras() { return extras; }

    public static class Builder {
        private String identifier;
        /**
         * Boxed Doubles, so null marks a coordinate that was never set; 0.0 is a valid latitude
         * and longitude and couldn't serve as that marker.
         */
        private Double latitude;
        private Double longitude;
        /**
         * The primitive defaults to 0, which build rejects, so a radius must be set explicitly.
         */
        private float radius;
        /**
         * Entry and exit notify by default; dwell doesn't.
         */
        private boolean notifyOnEntry = true;
        private boolean notifyOnExit = true;
        private boolean notifyOnDwell = false;
        private int loiteringDelay = 0;
        /**
         * Each builder starts with its own empty extras object.
         */
        private JSONObject extras = new JSONObject();

        public Builder setIdentifier(String identifier) { this.identifier = identifier; return this; }
        public Builder setLatitude(double latitude) { this.latitude = latitude; return this; }
        public Builder setLongitude(double longitude) { this.longitude = longitude; return this; }
        public Builder setRadius(float radius) { this.radius = radius; return this; }
        public Builder setNotifyOnEntry(boolean notify) { this.notifyOnEntry = notify; return this; }
        public Builder setNotifyOnExit(boolean notify) { this.notifyOnExit = notify; return this; }
        public Builder setNotifyOnDwell(boolean notify) { this.notifyOnDwell = notify; return this; }
        public Builder setLoiteringDelay(int delay) { this.loiteringDelay = delay; return this; }
        public Builder setExtras(JSONObject extras) { this.extras = extras; return this; }

        public TSGeofence build() throws Exception {
            // Rejects both null and the empty string.
            if (identifier == null || identifier.isEmpty()) {
                throw new Exception("A geofence needs an identifier");
            }
            if (latitude == null || longitude == null) {
                throw new Exception("Geofence " + identifier + " needs a latitude and a longitude");
            }
            // Rejects zero and negative radii.
            if (radius <= 0) {
                throw new Exception("Geofence " + identifier + " needs a radius above 0");
            }
            // The constructor copies the builder's fields, so later setter calls on the builder
            // don't change a geofence already built.
            return new TSGeofence(this);
        }
    }
}
