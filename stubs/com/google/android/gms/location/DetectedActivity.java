/*
 * Stand-in for Play Services' DetectedActivity (not served by Maven Central): an activity type
 * with the confidence, 0 to 100, that the device is doing it.
 */
package com.google.android.gms.location;

public class DetectedActivity {
    /**
     * Only UNKNOWN is defined here; Play Services defines other types too.
     */
    public static final int UNKNOWN = 4;

    private final int type;
    private final int confidence;

    public DetectedActivity(int type, int confidence) {
        this.type = type;
        this.confidence = confidence;
    }

    public int getType() {
        return type;
    }

    public int getConfidence() {
        return confidence;
    }
}
