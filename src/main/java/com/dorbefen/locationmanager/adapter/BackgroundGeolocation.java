/*
 * Gives the app one facade over the library's state: configuration changes go to the shared
 * TSConfig preferences, geofences to GeofenceDAO, and locations are read from and deleted in
 * LocationStore. Each getInstance call builds a new wrapper around the application context, so the
 * instance holds no state of its own; the static cached thread pool is the only shared state. Most
 * calls do their work synchronously and then call the callback on the caller's thread. sync
 * instead runs on the pool and calls its callback from a pool thread.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationStore;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The library's entry point for its commands. */
public class BackgroundGeolocation {
    /**
     * A cached pool reuses idle threads and makes new ones as needed; it is shared by every
     * instance and handed to other classes through getThreadPool.
     */
    private static final ExecutorService threadPool = Executors.newCachedThreadPool();

    private final Context context;

    private BackgroundGeolocation(Context context) {
        this.context = context;
    }

    public static BackgroundGeolocation getInstance(Context context) {
        // Keeping the application context means the wrapper, and the stores it opens, hold no
        // Activity.
        return new BackgroundGeolocation(context.getApplicationContext());
    }

    public static ExecutorService getThreadPool() {
        return threadPool;
    }

    /** POSTs a JSON body to the url and answers the HTTP status. */
    public static int post(String url, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            // getResponseCode waits for the server's reply. Error statuses come back as numbers
            // rather than exceptions, so the caller decides what counts as success.
            return connection.getResponseCode();
        } finally {
            // Runs both on success and on an IOException, so the connection is released either
            // way.
            connection.disconnect();
        }
    }

    public void stop(TSCallback callback) {
        // The flag is stored before the service stops, so anything reading the config sees
        // tracking off while the service shuts down.
        TSConfig.getInstance(context).setEnabled(false);
        TrackingService.stop(context);
        callback.onSuccess();
    }

    public void changePace(boolean isMoving, TSCallback callback) {
        TSConfig.getInstance(context).setIsMoving(isMoving);
        callback.onSuccess();
    }

    public void startSchedule() {
        TSConfig.getInstance(context).setSchedulerEnabled(true);
    }

    public void stopSchedule() {
        TSConfig.getInstance(context).setSchedulerEnabled(false);
    }

    public void addGeofence(TSGeofence geofence) {
        GeofenceDAO.getInstance(context).persist(geofence);
    }

    public void addGeofences(List<TSGeofence> geofences, TSCallback callback) {
        for (TSGeofence geofence : geofences) {
            addGeofence(geofence);
        }
        callback.onSuccess();
    }

    public void removeGeofence(String identifier, TSCallback callback) {
        // destroy reports whether a row was deleted, so an unknown identifier reaches onFailure
        // with its name.
        if (GeofenceDAO.getInstance(context).destroy(identifier)) {
            callback.onSuccess();
        } else {
            callback.onFailure("Unknown geofence: " + identifier);
        }
    }

    /** Removes the geofences named, or all of them when none is named. */
    public void removeGeofences(List<String> identifiers, TSCallback callback) {
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        // An empty list clears the table, and the loop below then has nothing to do. In a
        // non-empty list, identifiers with no stored geofence are passed over without an error,
        // unlike in removeGeofence.
        if (identifiers.isEmpty()) {
            dao.destroyAll();
        }
        for (String identifier : identifiers) {
            dao.destroy(identifier);
        }
        callback.onSuccess();
    }

    public void destroyLog(TSCallback callback) {
        TSLog.destroyLog();
        callback.onSuccess();
    }

    /** Uploads the stored locations, with the config's params, to the config's url off the main thread. */
    public void sync(final TSSyncCallback callback) {
        final TSConfig config = TSConfig.getInstance(context);
        final LocationStore store = LocationStore.getInstance(context);
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                // Read on the pool thread. An empty url fails before the store is touched, so
                // nothing is deleted.
                String url = config.getUrl();
                if (url.isEmpty()) {
                    callback.onFailure("No url to sync to");
                    return;
                }
                // This snapshot is exactly what gets deleted later, so locations stored while the
                // upload runs stay for the next sync.
                List<LocationModel> records = store.all();
                try {
                    JSONArray locations = new JSONArray();
                    for (LocationModel record : records) {
                        locations.put(record.json);
                    }
                    // getParams parses a new object on each call, so adding "location" here leaves
                    // the stored params unchanged; the body becomes, for example,
                    // {"user":"x","location":[...]}.
                    JSONObject body = config.getParams();
                    body.put("location", locations);
                    int status = post(url, body.toString());
                    // Integer division keeps only the hundreds digit: 200 and 204 give 2 and count
                    // as success, while 301 gives 3 and 500 gives 5, which fail and leave the
                    // records stored.
                    if (status / 100 != 2) {
                        callback.onFailure("HTTP " + status);
                        return;
                    }
                    // Records are deleted only after a 2xx reply, so a failed upload loses no
                    // locations.
                    store.destroy(records);
                    TSLog.logger.info("Synced " + records.size() + " locations");
                    callback.onSuccess(records);
                } catch (IOException | JSONException e) {
                    TSLog.logger.error(TSLog.error("Sync failed: " + e.getMessage()), e);
                    callback.onFailure(e.getMessage());
                }
            }
        });
    }
}
