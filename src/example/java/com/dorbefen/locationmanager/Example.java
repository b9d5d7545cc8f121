/*
 * Drives the library end to end inside a Robolectric test, printing each result to standard output
 * instead of asserting it. It grants fine location permission, starts tracking, enqueues a command
 * batch and polls the stored config until the enabled flag clears. It then stores a geofence,
 * fakes the geofence-entry broadcast and runs the main looper so the stored locations can be read
 * back. The last lines print the license, toast and plugin checks.
 */
package com.dorbefen.locationmanager;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.command.CommandTask;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.LocationStore;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.geofencing.GeofencingEventReceiver;
import com.dorbefen.locationmanager.license.LicenseChecker;
import com.dorbefen.locationmanager.plugin.PluginDetector;
import com.dorbefen.locationmanager.settings.Settings;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The library used as an app would use it, under Robolectric: mvn -B -Pexample test */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        // Sends the framework's log output to the console, so library log lines appear among the
        // printed results.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("package: " + app.getPackageName());

        // Granted first, so the permission check printed next and the tracking start both see it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        System.out.println("hasPermission: " + Settings.hasPermission(app));
        Settings.initializeTracking(app);

        // The command names are hidden: the stop command's name is "" at run time.
        CommandTask.enqueue(app, new JSONArray("[[\"\"], [\"unknown\"]]"));
        // The command runs asynchronously, so this polls every 100 ms for at most 50 rounds, about
        // five seconds, and leaves early once the stored flag reads false.
        for (int i = 0; i < 50 && TSConfig.getInstance(app).getEnabled(); i++) {
            Thread.sleep(100);
        }
        System.out.println("enabled after the stop command: " + TSConfig.getInstance(app).getEnabled());

        BackgroundGeolocation.getInstance(app).addGeofence(new TSGeofence.Builder()
                .setIdentifier("home").setLatitude(45.5017).setLongitude(-73.5673).setRadius(200).build());
        // Play Services' part: it tells the library's receiver that the device entered "home".
        Location location = new Location("gps");
        // Same coordinates as the geofence's centre, so the location lies inside it.
        location.setLatitude(45.5017);
        location.setLongitude(-73.5673);
        location.setTime(System.currentTimeMillis());
        // The extras are the ones GeofencingEvent.fromIntent reads: the transition, the triggering
        // identifiers and the location.
        app.sendBroadcast(new Intent(GeofencingEventReceiver.ACTION)
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER)
                .putStringArrayListExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, new ArrayList<>(Arrays.asList("home")))
                .putExtra(GeofencingEvent.EXTRA_LOCATION, location));
        // Runs the tasks queued on the main looper, such as delivery of the broadcast, before the
        // stored locations are read.
        shadowOf(Looper.getMainLooper()).idle();
        for (LocationModel record : LocationStore.getInstance(app).all()) {
            System.out.println("stored location: " + record.json.toString(2));
        }

        System.out.println("isLicensed: " + LicenseChecker.isLicensed(app));
        // Runs the main looper again, so a toast queued during the license check is shown before
        // it is looked for.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("toast shown: " + (ShadowToast.getLatestToast() != null));
        System.out.println("isPluginActive: " + PluginDetector.getInstance().isPluginActive(app));
    }
}
