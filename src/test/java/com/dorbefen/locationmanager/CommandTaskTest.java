/*
 * Robolectric tests for the command queue, the geofence builder's checks, removing geofences with
 * an empty list, and uploading the log to a local HTTP server. Results are read from the shadow
 * log under TSLog.TAG, from the shadow LocationManager's GPS requests, from the geofence table,
 * and from a callback queue with one slot.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.command.CommandTask;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CommandTaskTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Collects the messages logged under the library's tag at a single android.util.Log priority,
     * in the order they were logged.
     */
    private static List<String> logged(int type) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(TSLog.TAG)) {
            if (item.type == type) {
                messages.add(item.msg);
            }
        }
        return messages;
    }

    private static int indexOf(List<String> messages, String message) {
        int index = messages.indexOf(message);
        // Fails with the message and the whole list when the message is missing, so callers can
        // safely compare indices.
        assertTrue(message + " in " + messages, index >= 0);
        return index;
    }

    @Test
    public void queueStopsTrackingAndGoesOnPastBadJobs() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TSConfig.getInstance(app).setEnabled(true);
        Settings.initializeTracking(app);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Tracking must be running first so that the stop command has something to stop.
        assertFalse(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

        // The command names are hidden: the stop command's name is "" at run time.
        CommandTask.enqueue(app, new JSONArray("[[\"first\"], [\"\"], [], [\"last\"]]"));

        // Polls up to 100 times at 50 ms, about 5 s, for the error naming "last", the final job,
        // which shows that the queue reached its end.
        for (int i = 0; i < 100 && !logged(Log.ERROR).contains(TSLog.error("last")); i++) {
            Thread.sleep(50);
        }
        assertFalse(TSConfig.getInstance(app).getEnabled());
        // Stopping disables the config and removes the GPS request registered above.
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        List<String> info = logged(Log.INFO);
        // The info lines appear in the order the jobs were queued, which shows that the queue goes
        // on past the empty job.
        assertTrue(indexOf(info, "firstnull") < indexOf(info, "null"));
        assertTrue(indexOf(info, "null") < indexOf(info, "lastnull"));
        // The exact list also proves that no other error was logged under the tag during the run.
        assertEquals(Arrays.asList(TSLog.error(""), TSLog.error("first"), TSLog.error("last")), logged(Log.ERROR));
    }

    @Test
    public void builderRefusesGeofencesItCannotMonitor() {
        // A missing identifier, a missing longitude and a zero radius each make build() throw.
        assertThrows(TSGeofence.Exception.class, () -> new TSGeofence.Builder().setLatitude(1).setLongitude(2).setRadius(100).build());
        assertThrows(TSGeofence.Exception.class, () -> new TSGeofence.Builder().setIdentifier("a").setLatitude(1).setRadius(100).build());
        assertThrows(TSGeofence.Exception.class, () -> new TSGeofence.Builder().setIdentifier("a").setLatitude(1).setLongitude(2).setRadius(0).build());
    }

    @Test
    public void removeGeofencesWithEmptyListRemovesAll() throws Exception {
        BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(app);
        for (String id : new String[] {"a", "b"}) {
            bgGeo.addGeofence(new TSGeofence.Builder().setIdentifier(id).setLatitude(1).setLongitude(2).setRadius(100).build());
        }
        assertNotNull(GeofenceDAO.getInstance(app).find("a"));
        // An empty list means remove every geofence, so both a and b are gone afterwards.
        bgGeo.removeGeofences(Collections.emptyList(), new Outcome());
        assertNull(GeofenceDAO.getInstance(app).find("a"));
        assertNull(GeofenceDAO.getInstance(app).find("b"));
    }

    @Test
    public void uploadLogReportsTheServersAnswer() throws Exception {
        TSLog.logger.info("entry to upload");
        // Two servers, one answering 200 and one answering 500; try-with-resources stops both.
        try (LocalServer ok = new LocalServer(200); LocalServer failing = new LocalServer(500)) {
            Outcome outcome = new Outcome();
            TSLog.uploadLog(app, ok.url(), SQLQuery.create(), outcome);
            // The callback runs on a pool thread, so poll waits up to 5 s for it.
            assertEquals("success", outcome.results.poll(5, TimeUnit.SECONDS));
            assertTrue(ok.bodies.poll().contains("entry to upload"));

            TSLog.uploadLog(app, failing.url(), SQLQuery.create(), outcome);
            assertEquals("HTTP 500", outcome.results.poll(5, TimeUnit.SECONDS));
        }
    }

    private static class Outcome implements TSCallback {
        /**
         * The queue holds one result, and add throws if a result is still unread, so the test
         * polls before each next call.
         */
        final BlockingQueue<String> results = new ArrayBlockingQueue<>(1);
        @Override public void onSuccess() { results.add("success"); }
        @Override public void onFailure(String error) { results.add(error); }
    }
}
