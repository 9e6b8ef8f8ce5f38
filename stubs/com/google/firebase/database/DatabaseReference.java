// Stand-in for the Firebase Realtime Database client (in-memory, one tree per app process).
package com.google.firebase.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

/** A location in the tree; as a Query it lists the children in key order. */
public class DatabaseReference extends Query {

    DatabaseReference(List<String> path) {
        super(path);
    }

    /** A location below this one; "a/b/c" goes down several levels. */
    @NonNull
    public DatabaseReference child(@NonNull String pathString) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(Store.splitPath(pathString));
        return new DatabaseReference(childPath);
    }

    /** A child with a new key that sorts after every key pushed before it. */
    @NonNull
    public DatabaseReference push() {
        return child(Store.nextPushKey());
    }

    /** The last part of the path, or null for the root. */
    @Nullable
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /**
     * Replaces the value here (a String, Boolean, number or Map of them); null or an empty map
     * removes it. The tree changes at once; listeners hear of it and the task completes in the
     * next flush on the main thread.
     */
    @NonNull
    public Task<Void> setValue(@Nullable Object value) {
        return Store.write(path, Store.normalize(value));
    }

    @NonNull
    public Task<Void> removeValue() {
        return Store.write(path, null);
    }

    @NonNull
    @Override
    public DatabaseReference getRef() {
        return this;
    }

    /** The path, e.g. "/Users/u1" ("/" for the root). */
    @NonNull
    @Override
    public String toString() {
        return "/" + String.join("/", path);
    }
}
