// Stand-in for the Firebase Realtime Database client (in-memory, one tree per app process).
package com.google.firebase.database;

import androidx.annotation.NonNull;

import java.util.Collections;

public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private FirebaseDatabase() {
    }

    @NonNull
    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    /** The root of the tree. */
    @NonNull
    public DatabaseReference getReference() {
        return new DatabaseReference(Collections.emptyList());
    }
}
