/*
 * Keeps the library's settings in a single SharedPreferences file named after this class, so every
 * TSConfig reads and writes the same values, however many getInstance builds. Typed getters supply
 * a default for a missing key, each setter writes one key, and updateWithJSONObject writes a whole
 * batch through one editor. Writes use apply, which updates the in-memory values at once and saves
 * them to disk in the background.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorbefen.locationmanager.location.TSLocation;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's configuration, kept in the app's SharedPreferences so that it outlives the process.
 */
public class TSConfig {
    public static final String ENABLED = "enabled";
    public static final String TRACKING_MODE = "trackingMode";
    public static final String IS_MOVING = "isMoving";
    public static final String ODOMETER = "odometer";
    public static final String PERSIST = "persist";
    public static final String MAX_RECORDS_TO_PERSIST = "maxRecordsToPersist";
    public static final String MAX_DAYS_TO_PERSIST = "maxDaysToPersist";
    public static final String AUTO_SYNC = "autoSync";
    public static final String URL = "url";
    public static final String PARAMS = "params";
    public static final String DEBUG = "debug";
    public static final String SCHEDULER_ENABLED = "schedulerEnabled";
    /**
     * A plugin code's key is this prefix plus the event name, kept in the same file as the
     * settings.
     */
    private static final String PLUGIN_PREFIX = "plugin.";

    private final SharedPreferences preferences;

    private TSConfig(Context context) {
        // MODE_PRIVATE keeps the file to this app.
        preferences = context.getSharedPreferences(TSConfig.class.getName(), Context.MODE_PRIVATE);
    }

    public static TSConfig getInstance(Context context) {
        return new TSConfig(context.getApplicationContext());
    }

    /** Sets each value the object names; an object or array is kept as its JSON text. */
    public void updateWithJSONObject(JSONObject json) {
        SharedPreferences.Editor editor = preferences.edit();
        for (Iterator<String> keys = json.keys(); keys.hasNext();) {
            String key = keys.next();
            Object value = json.opt(key);
            // The Boolean check comes first, so a boolean under any key, odometer included, is
            // stored as a boolean.
            if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (ODOMETER.equals(key)) {
                // The odometer is stored as a float whatever numeric JSON type it arrives as,
                // matching getOdometer's getFloat; for example, 12 becomes 12.0f.
                editor.putFloat(key, (float) json.optDouble(key));
            } else if (value instanceof Integer) {
                // Only Integer values are stored as ints. Other numbers, such as a long or 1.5,
                // fall through to the text branch.
                editor.putInt(key, (Integer) value);
            } else {
                // Strings, objects and arrays are stored as text. For example, params {"a":1}
                // becomes the string that getParams later parses.
                editor.putString(key, String.valueOf(value));
            }
        }
        // A single apply for the whole batch, so its values are committed together.
        editor.apply();
    }

    public boolean shouldPersist(TSLocation location) {
        // True when persistence is on and the record limit isn't 0; the default of -1 passes.
        return getPersist() && getMaxRecordsToPersist() != 0;
    }

    public boolean getEnabled() {
        return preferences.getBoolean(ENABLED, false);
    }

    public void setEnabled(boolean enabled) {
        preferences.edit().putBoolean(ENABLED, enabled).apply();
    }

    /** 1: track locations, 0: monitor geofences only. */
    public int getTrackingMode() {
        // Defaults to 1, tracking locations, when nothing is stored.
        return preferences.getInt(TRACKING_MODE, 1);
    }

    public void setTrackingMode(int mode) {
        preferences.edit().putInt(TRACKING_MODE, mode).apply();
    }

    public boolean getIsMoving() {
        return preferences.getBoolean(IS_MOVING, false);
    }

    public void setIsMoving(boolean isMoving) {
        preferences.edit().putBoolean(IS_MOVING, isMoving).apply();
    }

    public float getOdometer() {
        return preferences.getFloat(ODOMETER, 0f);
    }

    public void setOdometer(float odometer) {
        preferences.edit().putFloat(ODOMETER, odometer).apply();
    }

    public boolean getPersist() {
        return preferences.getBoolean(PERSIST, true);
    }

    /** -1: no limit, 0: keep none. */
    public int getMaxRecordsToPersist() {
        return preferences.getInt(MAX_RECORDS_TO_PERSIST, -1);
    }

    /** 0: keep none. */
    public int getMaxDaysToPersist() {
        return preferences.getInt(MAX_DAYS_TO_PERSIST, 1);
    }

    public boolean getAutoSync() {
        return preferences.getBoolean(AUTO_SYNC, true);
    }

    public String getUrl() {
        return preferences.getString(URL, "");
    }

    /** Sent with every upload. */
    public JSONObject getParams() {
        try {
            // A missing key parses "{}" into an empty object. Stored text that isn't a JSON object
            // also yields an empty object instead of an exception.
            return new JSONObject(preferences.getString(PARAMS, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public boolean getDebug() {
        return preferences.getBoolean(DEBUG, false);
    }

    public void setSchedulerEnabled(boolean enabled) {
        preferences.edit().putBoolean(SCHEDULER_ENABLED, enabled).apply();
    }

    public void setPluginForEvent(int pluginCode, String eventName) {
        // For example, code 3 for event "location" is stored under "plugin.location".
        preferences.edit().putInt(PLUGIN_PREFIX + eventName, pluginCode).apply();
    }

    /** 0 when no plugin handles the event. */
    public int getPluginForEvent(String eventName) {
        return preferences.getInt(PLUGIN_PREFIX + eventName, 0);
    }
}
