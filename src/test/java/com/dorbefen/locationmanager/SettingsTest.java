/*
 * Robolectric tests that Settings checks the fine-location permission before it starts GPS
 * tracking, and that a simulated fix is both posted on the EventBus and stored.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.data.sqlite.LocationStore;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    private final List<TSLocation> posted = new ArrayList<>();

    @Subscribe
    public void onLocation(TSLocation location) {
        posted.add(location);
    }

    @Test
    public void trackingStartsOnceGrantedAndRecordsLocations() {
        // Each test starts without the permission, so hasPermission is false until the permission
        // is granted.
        assertFalse(Settings.hasPermission(app));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(Settings.hasPermission(app));
        TSConfig.getInstance(app).setEnabled(true);

        // Tracking starts before the subscriber registers, so only the simulated fix below is
        // collected.
        Settings.initializeTracking(app);
        EventBus.getDefault().register(this);
        try {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(45.5);
            location.setLongitude(-73.6);
            shadowOf(locationManager).simulateLocation(location);
            // The listener is registered on the main looper, so the fix is delivered only when the
            // looper is idled.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Unregistering in finally keeps this object off the shared default bus if the
            // simulation throws.
            EventBus.getDefault().unregister(this);
        }
        assertEquals(1, posted.size());
        // One fix gives one EventBus post and one stored record.
        assertEquals(1, LocationStore.getInstance(app).all().size());
    }

    @Test
    public void withoutPermissionNothingIsRequested() {
        TSConfig.getInstance(app).setEnabled(true);
        Settings.initializeTracking(app);
        // Without the permission no GPS request is registered, even though the config is enabled.
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }
}
