package com.dorbefen.locationmanager.data;

/** Which log entries an upload takes, and in what order. */
public class SQLQuery {
    /** Oldest first when true. */
    public boolean ascending = true;

    /** All entries, oldest first. */
    public static SQLQuery create() {
        // A new object on every call, with ascending true.
        return new SQLQuery();
    }
}
