/*
 * Stand-in for com.google.firebase.auth.FirebaseAuthException of Firebase Auth (the sign-in
 * service): a sign-in failure with an error code.
 */
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

/**
 * A sign-in failure. The code names the error, the message describes it.
 */
public class FirebaseAuthException extends FirebaseException {
    private final String errorCode;

    public FirebaseAuthException(String errorCode, String detailMessage) {
        super(detailMessage);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
