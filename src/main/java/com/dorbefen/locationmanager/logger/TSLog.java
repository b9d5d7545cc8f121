/*
 * Filters log messages by a numeric level, writes the ones that pass to android.util.Log under a
 * single tag, and keeps a copy of each in an in-memory list that is pruned to a number of days.
 * Every write goes through log(), which the nested Logger's methods call with levels 1 to 4. The
 * list is guarded by its own monitor, which log, setMaxHistory, destroyLog and uploadLog all take.
 * uploadLog snapshots the list and sends it as JSON from the library's thread pool, then reports
 * through the callback. The other static helpers only build decorated strings.
 */
package com.dorbefen.locationmanager.logger;

import android.content.Context;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.data.SQLQuery;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The library's log: written to android.util.Log and kept for upload. */
public class TSLog {
    public static final String TAG = "TSLocationManager";
    /**
     * One day in milliseconds, 86,400,000; the L makes the product a long.
     */
    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;
    private static final String LINE = "════════════════════════════════════════════════\n";

    /** 0 off, 1 error, 2 warn, 3 info, 4 debug, 5 verbose. */
    private static int logLevel = 5;
    private static int maxHistoryDays = 3;
    private static final List<JSONObject> entries = new ArrayList<>();

    public static final Logger logger = new Logger();

    public static class Logger {
        public void debug(String msg) { log(4, msg, null); }
        public void debug(String msg, Throwable t) { log(4, msg, t); }
        public void info(String msg) { log(3, msg, null); }
        public void info(String msg, Throwable t) { log(3, msg, t); }
        public void warn(String msg) { log(2, msg, null); }
        public void warn(String msg, Throwable t) { log(2, msg, t); }
        public void error(String msg) { log(1, msg, null); }
        public void error(String msg, Throwable t) { log(1, msg, t); }
    }

    private static void log(int level, String msg, Throwable t) {
        // A message passes when its level is at most logLevel. With level 2 only error (1) and
        // warn (2) pass, and with 0 nothing does, since Logger uses levels 1 to 4.
        if (level > logLevel) {
            return;
        }
        if (level == 1) {
            Log.e(TAG, msg, t);
        } else if (level == 2) {
            Log.w(TAG, msg, t);
        } else if (level == 3) {
            Log.i(TAG, msg, t);
        } else {
            // Debug messages (level 4) go to Log.d.
            Log.d(TAG, msg, t);
        }
        try {
            JSONObject entry = new JSONObject()
                    .put("timestamp", System.currentTimeMillis())
                    .put("level", level)
                    .put("message", msg);
            synchronized (entries) {
                entries.add(entry);
                // Entries are appended in time order, so the oldest sit at the front, where prune
                // removes them.
                prune();
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void prune() {
        // With the default of 3 days the cut-off is now minus 259,200,000 ms. Entries older than
        // that are removed from the front until a newer one is found. Callers already hold the
        // entries lock.
        long oldest = System.currentTimeMillis() - maxHistoryDays * DAY_MILLIS;
        while (!entries.isEmpty() && entries.get(0).optLong("timestamp") < oldest) {
            entries.remove(0);
        }
    }

    public static String error(String msg) {
        return "‼️ " + msg;
    }

    public static String warn(String msg) {
        return "⚠️ " + msg;
    }

    public static String header(String title) {
        return "\n╔" + LINE + "║ " + title + "\n╠" + LINE;
    }

    public static String boxRow(String text) {
        return "║ " + text + "\n";
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    /** Keeps entries for this many days. */
    public static void setMaxHistory(int days) {
        synchronized (entries) {
            maxHistoryDays = days;
            prune();
        }
    }

    public static void destroyLog() {
        synchronized (entries) {
            entries.clear();
        }
    }

    /** POSTs the entries the query takes to the url off the main thread. */
    public static void uploadLog(Context context, final String url, final SQLQuery query, final TSCallback callback) {
        final JSONArray logs;
        synchronized (entries) {
            List<JSONObject> selected = new ArrayList<>(entries);
            // Entries are stored oldest first, so a descending query reverses the copy.
            if (!query.ascending) {
                Collections.reverse(selected);
            }
            logs = new JSONArray(selected);
        }
        // What gets posted is the copy taken under the lock, so later log calls do not change it.
        // The callback runs on a pool thread.
        BackgroundGeolocation.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    int status = BackgroundGeolocation.post(url, new JSONObject().put("logs", logs).toString());
                    // Any 2xx status counts as success: 204 / 100 is 2, while 500 gives 5 and is
                    // reported as "HTTP 500".
                    if (status / 100 == 2) {
                        callback.onSuccess();
                    } else {
                        callback.onFailure("HTTP " + status);
                    }
                } catch (IOException | JSONException e) {
                    callback.onFailure(e.getMessage());
                }
            }
        });
    }
}
