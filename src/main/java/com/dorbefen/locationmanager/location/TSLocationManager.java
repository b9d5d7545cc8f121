/*
 * Reports whether location is switched on and whether the GPS and network providers are enabled,
 * as a JSON object with three keys. Each getInstance call builds a new object around the
 * application context's LocationManager, so nothing is cached between calls.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.LocationManager;

import org.json.JSONException;
import org.json.JSONObject;

public class TSLocationManager {
    private final LocationManager locationManager;

    private TSLocationManager(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static TSLocationManager getInstance(Context context) {
        return new TSLocationManager(context.getApplicationContext());
    }

    /** Which location providers are on. */
    public JSONObject getCurrentLocationProvider() {
        try {
            return new JSONObject()
                    .put("enabled", locationManager.isLocationEnabled())
                    .put("gps", locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                    .put("network", locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        } catch (JSONException e) {
            // Wraps the checked JSONException so that callers need not declare it.
            throw new IllegalStateException(e);
        }
    }
}
