/*
 * Stores the most probable activity from each Play Services activity result in a static field that
 * other code reads. The field starts as UNKNOWN with confidence 100 until a result arrives.
 */
package com.dorbefen.locationmanager.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

/** Receives Play Services' activity results and keeps the most probable activity. */
public class ActivityRecognitionService extends Service {
    private static DetectedActivity mostProbableActivity = new DetectedActivity(DetectedActivity.UNKNOWN, 100);

    public static DetectedActivity getMostProbableActivity() {
        return mostProbableActivity;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one that carries no result, leaves the stored activity unchanged.
        ActivityRecognitionResult result = (intent == null) ? null : ActivityRecognitionResult.extractResult(intent);
        if (result != null) {
            mostProbableActivity = result.getMostProbableActivity();
        }
        // The service stops only if no newer start has arrived, and it is not restarted without an
        // intent.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
