package com.google.firebase.database;

/** Gives each test the empty database of a new app process. */
public final class DatabaseReset {
    private DatabaseReset() {
    }

    public static void reset() {
        Store.reset();
    }

    /** How many listeners the app has attached now. */
    public static int listeners() {
        return Store.listenerCount();
    }
}
