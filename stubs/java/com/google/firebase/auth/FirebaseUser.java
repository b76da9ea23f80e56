/*
 * Stand-in for com.google.firebase.auth.FirebaseUser of Firebase Auth (the sign-in service): the
 * user signed in by phone number in this process.
 */
package com.google.firebase.auth;

/**
 * A user signed in by phone. The uid is the same for every sign-in with the same number.
 */
public class FirebaseUser {
    private final String uid;
    private final String phoneNumber;

    FirebaseUser(String uid, String phoneNumber) {
        this.uid = uid;
        this.phoneNumber = phoneNumber;
    }

    public String getUid() {
        return uid;
    }

    /**
     * The number as given to verifyPhoneNumber, e.g. "+919876543210".
     */
    public String getPhoneNumber() {
        return phoneNumber;
    }
}
