/*
 * Gives each background task a numbered partial wake lock and releases it when the task is stopped
 * by that number. One shared instance holds the map.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.os.PowerManager;

import com.dorbefen.locationmanager.logger.TSLog;

import java.util.HashMap;
import java.util.Map;

/** Keeps the device awake, with a partial wake lock, while a background task runs. */
public class BackgroundTaskManager {
    private static final BackgroundTaskManager instance = new BackgroundTaskManager();

    private final Map<Integer, PowerManager.WakeLock> tasks = new HashMap<>();
    private int lastId = 0;

    public static BackgroundTaskManager getInstance() {
        return instance;
    }

    /** Starts a task and answers its id. */
    public synchronized int startBackgroundTask(Context context) {
        // Ids start at 1 and grow by one per task under the instance lock, so concurrent calls
        // never share an id.
        int taskId = ++lastId;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TSLog.TAG + ":task" + taskId);
        wakeLock.acquire();
        tasks.put(taskId, wakeLock);
        return taskId;
    }

    public synchronized void stopBackgroundTask(Context context, int taskId) {
        PowerManager.WakeLock wakeLock = tasks.remove(taskId);
        // Unknown or already stopped ids are ignored.
        if (wakeLock != null) {
            wakeLock.release();
        }
    }
}
