/*
 * Stand-in for com.google.firebase.auth.AuthResult of Firebase Auth (the sign-in service): the
 * result of a successful signInWithCredential.
 */
package com.google.firebase.auth;

/**
 * Holds the user that the sign-in signed in.
 */
public class AuthResult {
    private final FirebaseUser user;

    AuthResult(FirebaseUser user) {
        this.user = user;
    }

    public FirebaseUser getUser() {
        return user;
    }
}
