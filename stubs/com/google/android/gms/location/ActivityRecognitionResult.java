/*
 * Stand-in for Play Services' ActivityRecognitionResult (not served by Maven Central).
 * extractResult reads the detected activities from the two int-array extras named below
 * (types and their confidences); whoever plays Play Services' part fills an intent that way.
 */
package com.google.android.gms.location;

import android.content.Intent;

public class ActivityRecognitionResult {
    public static final String EXTRA_TYPES = "com.google.android.gms.location.EXTRA_ACTIVITY_TYPES";
    public static final String EXTRA_CONFIDENCES = "com.google.android.gms.location.EXTRA_ACTIVITY_CONFIDENCES";

    private final int[] types;
    private final int[] confidences;

    private ActivityRecognitionResult(int[] types, int[] confidences) {
        this.types = types;
        this.confidences = confidences;
    }

    /** The result the intent carries, or null when it carries none. */
    public static ActivityRecognitionResult extractResult(Intent intent) {
        int[] types = intent.getIntArrayExtra(EXTRA_TYPES);
        int[] confidences = intent.getIntArrayExtra(EXTRA_CONFIDENCES);
        if (types == null || confidences == null || types.length == 0 || types.length != confidences.length) {
            return null;
        }
        return new ActivityRecognitionResult(types, confidences);
    }

    public DetectedActivity getMostProbableActivity() {
        int best = 0;
        for (int i = 1; i < types.length; i++) {
            if (confidences[i] > confidences[best]) {
                best = i;
            }
        }
        return new DetectedActivity(types[best], confidences[best]);
    }
}
