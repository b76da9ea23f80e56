/*
 * Stand-in for com.google.firebase.auth.PhoneAuthCredential of Firebase Auth (the sign-in
 * service): a verification id with the code the user typed.
 */
package com.google.firebase.auth;

/**
 * Made by PhoneAuthProvider.getCredential and handed to FirebaseAuth.signInWithCredential.
 */
public class PhoneAuthCredential {
    private final String verificationId;
    private final String smsCode;

    PhoneAuthCredential(String verificationId, String smsCode) {
        this.verificationId = verificationId;
        this.smsCode = smsCode;
    }

    String getVerificationId() {
        return verificationId;
    }

    String getSmsCode() {
        return smsCode;
    }
}
