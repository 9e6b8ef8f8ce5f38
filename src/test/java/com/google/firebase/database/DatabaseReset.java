package com.google.firebase.database;

/** Gives each test the empty database of a new app process. */
public final class DatabaseReset {
    private DatabaseReset() {
    }

    public static void reset() {
        Store.reset();
    }
}
