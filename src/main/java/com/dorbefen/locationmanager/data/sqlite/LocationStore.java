/*
 * Keeps serialized locations in a SQLite table, with an autoincrement id and a creation time for
 * each row and one helper per application context. persist inserts a location's JSON and then
 * trims the table by the age and count limits from TSConfig. all reads every row back in insertion
 * order for upload, and destroy deletes uploaded rows by id.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** The locations kept for upload, in SQLite, within the config's maxRecordsToPersist and maxDaysToPersist. */
public class LocationStore extends SQLiteOpenHelper {
    private static final String TABLE = "locations";
    /**
     * 86,400,000 ms. The long suffix keeps maxDays * DAY_MILLIS in long arithmetic.
     */
    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;
    private static LocationStore instance;

    private final Context context;

    private LocationStore(Context context) {
        super(context, "locations.db", null, 1);
        this.context = context;
    }

    public static synchronized LocationStore getInstance(Context context) {
        Context app = context.getApplicationContext();
        // A different application context gets a new helper instead of one bound to the old
        // context.
        if (instance == null || instance.context != app) {
            instance = new LocationStore(app);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT never reuses a deleted row's id, so a larger id always means a newer row;
        // both the count trim and the order in all rely on this.
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, created INTEGER, data TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Stores the location, then drops what the config no longer keeps; true when it was stored. */
    public boolean persist(TSLocation location) {
        TSConfig config = TSConfig.getInstance(context);
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        // The time the row is stored, not the location's own timestamp, so the age trim goes by
        // when a row was saved.
        values.put("created", System.currentTimeMillis());
        values.put("data", location.toJson().toString());
        // insert returns -1 on failure, and then nothing is trimmed.
        if (db.insert(TABLE, null, values) == -1) {
            return false;
        }
        int maxDays = config.getMaxDaysToPersist();
        // With maxDays 1 at time T, rows created before T - 86,400,000 are deleted; a value of 0
        // or less skips this trim.
        if (maxDays > 0) {
            db.delete(TABLE, "created < ?", new String[] {String.valueOf(System.currentTimeMillis() - maxDays * DAY_MILLIS)});
        }
        int maxRecords = config.getMaxRecordsToPersist();
        if (maxRecords > 0) {
            // Keeps the rows with the maxRecords highest ids: with ids 1 to 5 and maxRecords 3,
            // the subquery returns 5, 4 and 3, so rows 1 and 2 go. Values of -1 and 0 skip this
            // trim.
            db.delete(TABLE, "id NOT IN (SELECT id FROM " + TABLE + " ORDER BY id DESC LIMIT ?)", new String[] {String.valueOf(maxRecords)});
        }
        return true;
    }

    /** Every stored location, oldest first. */
    public List<LocationModel> all() {
        List<LocationModel> records = new ArrayList<>();
        // Ordering by id gives insertion order, oldest first.
        try (Cursor c = getReadableDatabase().query(TABLE, new String[] {"id", "data"}, null, null, null, null, "id")) {
            while (c.moveToNext()) {
                try {
                    records.add(new LocationModel(c.getLong(0), new JSONObject(c.getString(1))));
                } catch (JSONException e) {
                    // A row whose data won't parse is logged and left out, so sync neither uploads
                    // nor deletes it.
                    TSLog.logger.error(TSLog.error("Stored location " + c.getLong(0) + " is unreadable"), e);
                }
            }
        }
        return records;
    }

    public void destroy(List<LocationModel> records) {
        SQLiteDatabase db = getWritableDatabase();
        for (LocationModel record : records) {
            db.delete(TABLE, "id = ?", new String[] {String.valueOf(record.id)});
        }
    }
}
