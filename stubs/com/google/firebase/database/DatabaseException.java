// Stand-in for the Firebase Realtime Database client (in-memory, one tree per app process).
package com.google.firebase.database;

import androidx.annotation.NonNull;

public class DatabaseException extends RuntimeException {

    public DatabaseException(@NonNull String message) {
        super(message);
    }
}
