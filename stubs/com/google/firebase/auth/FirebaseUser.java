// Stand-in for Firebase Authentication's signed-in user: uid, email and a display name taken from the email.
package com.google.firebase.auth;

public class FirebaseUser {

    private final String uid;
    private final String email;

    FirebaseUser(String uid, String email) {
        this.uid = uid;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    /** The part of the email before '@'. */
    public String getDisplayName() {
        int at = email.indexOf('@');
        return at >= 0 ? email.substring(0, at) : email;
    }
}
