/*
 * Stores geofences in a SQLite table keyed by identifier, with one helper per application context.
 * persist writes a geofence's fields into columns, and find rebuilds a geofence through
 * TSGeofence.Builder, so the builder's checks run again on read. destroy and destroyAll delete
 * rows. SQLiteOpenHelper creates the table through onCreate the first time the database file is
 * opened.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

/** The monitored geofences, in SQLite. */
public class GeofenceDAO extends SQLiteOpenHelper {
    private static final String TABLE = "geofences";
    /**
     * Shared by all callers; getInstance replaces it when the application context changes.
     */
    private static GeofenceDAO instance;

    private final Context context;

    private GeofenceDAO(Context context) {
        // Version 1. onCreate runs only when the database file doesn't exist yet.
        super(context, "geofences.db", null, 1);
        this.context = context;
    }

    /**
     * Synchronized so two threads can't both see no instance and build two helpers.
     */
    public static synchronized GeofenceDAO getInstance(Context context) {
        Context app = context.getApplicationContext();
        // A different application context, such as a new app in a fresh test run, gets a new
        // helper instead of one bound to the old context.
        if (instance == null || instance.context != app) {
            instance = new GeofenceDAO(app);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column order matters: find reads columns by position, from 0 for identifier to 8 for
        // extras.
        db.execSQL("CREATE TABLE " + TABLE + " (identifier TEXT PRIMARY KEY, latitude REAL, longitude REAL, radius REAL,"
                + " notifyOnEntry INTEGER, notifyOnExit INTEGER, notifyOnDwell INTEGER, loiteringDelay INTEGER, extras TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Adds the geofence, or replaces the one with its identifier. */
    public void persist(TSGeofence geofence) {
        ContentValues values = new ContentValues();
        values.put("identifier", geofence.getIdentifier());
        values.put("latitude", geofence.getLatitude());
        values.put("longitude", geofence.getLongitude());
        values.put("radius", geofence.getRadius());
        // Booleans go into the INTEGER columns as 1 or 0, and find turns them back with getInt !=
        // 0.
        values.put("notifyOnEntry", geofence.getNotifyOnEntry());
        values.put("notifyOnExit", geofence.getNotifyOnExit());
        values.put("notifyOnDwell", geofence.getNotifyOnDwell());
        values.put("loiteringDelay", geofence.getLoiteringDelay());
        // Extras are kept as JSON text and parsed again on read.
        values.put("extras", geofence.getExtras().toString());
        // CONFLICT_REPLACE makes a second geofence with the same identifier overwrite the first
        // instead of failing on the primary key.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The geofence with this identifier, or null when there is none. */
    public TSGeofence find(String identifier) {
        // A null column list selects every column in table order, which matches the positions read
        // below; try-with-resources closes the cursor.
        try (Cursor c = getReadableDatabase().query(TABLE, null, "identifier = ?", new String[] {identifier}, null, null, null)) {
            if (!c.moveToFirst()) {
                return null;
            }
            return new TSGeofence.Builder()
                    .setIdentifier(c.getString(0))
                    .setLatitude(c.getDouble(1))
                    .setLongitude(c.getDouble(2))
                    .setRadius(c.getFloat(3))
                    .setNotifyOnEntry(c.getInt(4) != 0)
                    .setNotifyOnExit(c.getInt(5) != 0)
                    .setNotifyOnDwell(c.getInt(6) != 0)
                    .setLoiteringDelay(c.getInt(7))
                    .setExtras(new JSONObject(c.getString(8)))
                    .build();
        } catch (JSONException | TSGeofence.Exception e) {
            // Extras that won't parse and values the builder rejects are logged, and the caller
            // gets null, just as for a missing geofence.
            TSLog.logger.error(TSLog.error("Stored geofence " + identifier + " is unreadable: " + e.getMessage()), e);
            return null;
        }
    }

    /** True when a geofence was removed. */
    public boolean destroy(String identifier) {
        // delete returns the number of rows removed, which is at most one because identifier is
        // the primary key.
        return getWritableDatabase().delete(TABLE, "identifier = ?", new String[] {identifier}) > 0;
    }

    public void destroyAll() {
        getWritableDatabase().delete(TABLE, null, null);
    }
}
