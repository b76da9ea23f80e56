/*
 * Stand-in for com.google.firebase.FirebaseException (not served in a support-library version):
 * the base of the errors the Firebase stand-ins report.
 */
package com.google.firebase;

public class FirebaseException extends Exception {

    public FirebaseException(String detailMessage) {
        super(detailMessage);
    }
}
