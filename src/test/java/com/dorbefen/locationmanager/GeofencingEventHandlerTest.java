/*
 * Robolectric tests for how a geofence ENTER broadcast is handled: the GeofenceEvent post, the
 * HTTP sync of the stored location, skipping unknown geofences, the record limit, and release of
 * the background task's wake lock. Each test configures TSConfig with a JSON fragment and runs
 * enter() to add the "home" geofence and deliver the broadcast. It then checks the bodies the
 * local server received, the LocationStore and the latest wake lock.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.LocationStore;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.geofencing.GeofencingEventReceiver;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.ActivityRecognitionService;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class GeofencingEventHandlerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Object> posted = new ArrayList<>();

    /**
     * Collects GeofenceEvents while this object is registered; only
     * enteredGeofenceIsPostedStoredAndSynced registers it.
     */
    @Subscribe
    public void onGeofence(GeofenceEvent event) {
        posted.add(event);
    }

    @After
    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    private void configure(String json) throws Exception {
        // Applies the keys given in json to the shared config.
        TSConfig.getInstance(app).updateWithJSONObject(new JSONObject(json));
    }

    /** Adds the geofence "home", then sends the receiver an ENTER for the given id, as Play Services would. */
    private void enter(String identifier) throws Exception {
        BackgroundGeolocation.getInstance(app).addGeofence(new TSGeofence.Builder()
                .setIdentifier("home").setLatitude(45.5).setLongitude(-73.6).setRadius(200).build());
        Location location = new Location("gps");
        location.setLatitude(45.5);
        location.setLongitude(-73.6);
        app.sendBroadcast(new Intent(GeofencingEventReceiver.ACTION)
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER)
                .putStringArrayListExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, new ArrayList<>(Collections.singletonList(identifier)))
                .putExtra(GeofencingEvent.EXTRA_LOCATION, location));
        // Robolectric delivers the broadcast to the receiver only when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits, bounded, for the background task to release its wake lock. */
    private static void assertTaskEnds() throws InterruptedException {
        // The most recent wake lock created in the test, which is expected to be the handling
        // task's.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertNotNull(wakeLock);
        // Runs up to 100 rounds of a 50 ms sleep plus 500 ms of main-looper time, so work posted
        // back to the main thread can run before the lock is checked again.
        for (int i = 0; i < 100 && wakeLock.isHeld(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void enteredGeofenceIsPostedStoredAndSynced() throws Exception {
        EventBus.getDefault().register(this);
        try (LocalServer server = new LocalServer(200)) {
            configure("{\"url\": \"" + server.url() + "\", \"params\": {\"device\": \"test\"}}");
            enter("home");

            assertEquals(1, posted.size());
            // The server body carries the configured params at top level, beside a location array
            // whose first item holds the geofence identifier and action.
            JSONObject body = new JSONObject(server.bodies.poll(5, TimeUnit.SECONDS));
            assertEquals("test", body.getString("device"));
            JSONObject geofence = body.getJSONArray("location").getJSONObject(0).getJSONObject("geofence");
            assertEquals("home", geofence.getString("identifier"));
            assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER, geofence.getInt("action"));
            assertTaskEnds();
            // After a 2xx answer, the synced location is no longer in the store.
            assertTrue(LocationStore.getInstance(app).all().isEmpty());
        }
    }

    @Test
    public void skippedGeofenceStoresNothingAndEndsTheTask() throws Exception {
        enter("nowhere");
        assertTrue(LocationStore.getInstance(app).all().isEmpty());
        // An unknown id stores nothing and logs an error naming it, and the task still releases
        // its wake lock.
        assertTrue(ShadowLog.getLogsForTag(TSLog.TAG).stream().anyMatch(l -> l.type == Log.ERROR && l.msg.contains("nowhere")));
        assertTaskEnds();

        // With a limit of 0, even the known "home" geofence stores nothing.
        configure("{\"maxRecordsToPersist\": 0}");
        enter("home");
        assertTrue(LocationStore.getInstance(app).all().isEmpty());
        assertTaskEnds();
    }

    @Test
    public void failedSyncKeepsTheLocation() throws Exception {
        try (LocalServer server = new LocalServer(500)) {
            configure("{\"url\": \"" + server.url() + "\"}");
            enter("home");
            assertNotNull(server.bodies.poll(5, TimeUnit.SECONDS));
            assertTaskEnds();
            // A 500 answer leaves the one location in the store.
            assertEquals(1, LocationStore.getInstance(app).all().size());
        }
    }

    @Test
    public void taskEndsWithAutoSyncOff() throws Exception {
        configure("{\"autoSync\": false}");
        enter("home");
        // With autoSync off the location stays stored and no server is involved, yet the task must
        // still end.
        assertEquals(1, LocationStore.getInstance(app).all().size());
        assertTaskEnds();
    }

    @Test
    public void storeKeepsWithinMaxRecordsToPersist() throws Exception {
        configure("{\"maxRecordsToPersist\": 2}");
        LocationStore store = LocationStore.getInstance(app);
        // Three fixes with times 1, 2 and 3 are stored against a limit of 2, and each persist must
        // still return true.
        for (int time = 1; time <= 3; time++) {
            Location location = new Location("gps");
            location.setTime(time);
            assertTrue(store.persist(new TSLocation(app, location, ActivityRecognitionService.getMostProbableActivity())));
        }
        List<LocationModel> records = store.all();
        assertEquals(2, records.size());
        // The first remaining record carries timestamp 2, which is the location's time copied into
        // its JSON.
        assertEquals(2, records.get(0).json.getLong("timestamp"));
    }
}
