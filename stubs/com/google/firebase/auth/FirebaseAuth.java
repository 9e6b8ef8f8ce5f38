// Stand-in for Firebase Authentication's entry point: a local, in-process sign-in with email and password.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

public class FirebaseAuth {

    private static FirebaseAuth instance;

    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Succeeds for any non-empty pair; the uid depends only on the lower-cased email. */
    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        // The task is already complete when returned and the password is never checked, unlike
        // Firebase Authentication, which verifies the credentials with its servers and completes
        // later.
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        if (email == null || email.trim().isEmpty() || password == null || password.isEmpty()) {
            source.setException(new IllegalArgumentException("Email and password must not be empty"));
            return source.getTask();
        }
        String cleanEmail = email.trim();
        String uid = UUID.nameUUIDFromBytes(cleanEmail.toLowerCase(Locale.ROOT)
                .getBytes(StandardCharsets.UTF_8)).toString();
        final FirebaseUser user = new FirebaseUser(uid, cleanEmail);
        synchronized (this) {
            currentUser = user;
        }
        source.setResult(new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return user;
            }
        });
        return source.getTask();
    }

    public synchronized void signOut() {
        currentUser = null;
    }
}
