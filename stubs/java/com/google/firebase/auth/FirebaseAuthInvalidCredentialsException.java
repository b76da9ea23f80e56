/*
 * Stand-in for com.google.firebase.auth.FirebaseAuthInvalidCredentialsException of Firebase Auth
 * (the sign-in service): a malformed phone number or a wrong verification code.
 */
package com.google.firebase.auth;

/**
 * Raised through onVerificationFailed for a number that is not a valid international number, and
 * as the failure of signInWithCredential for a code that is not the last one sent.
 */
public class FirebaseAuthInvalidCredentialsException extends FirebaseAuthException {

    public FirebaseAuthInvalidCredentialsException(String errorCode, String detailMessage) {
        super(errorCode, detailMessage);
    }
}
