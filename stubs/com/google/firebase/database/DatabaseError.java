// Stand-in for the Firebase Realtime Database client (in-memory, one tree per app process).
// Nothing here ever fails, so no error is raised by this stand-in; the class exists for the callbacks.
package com.google.firebase.database;

import androidx.annotation.NonNull;

public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    @NonNull
    public String getMessage() {
        return message;
    }

    @NonNull
    public DatabaseException toException() {
        return new DatabaseException("Firebase Database error: " + message);
    }
}
