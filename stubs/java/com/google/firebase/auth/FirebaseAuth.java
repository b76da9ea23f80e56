/*
 * Stand-in for com.google.firebase.auth.FirebaseAuth of Firebase Auth (the sign-in service):
 * signs in with a phone credential from PhoneAuthProvider. The signed-in user is kept in memory
 * for the process; the app itself remembers a finished login in its own preferences.
 */
package com.google.firebase.auth;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.nio.charset.Charset;
import java.util.UUID;

/**
 * One instance per process.
 */
public class FirebaseAuth {
    private static final String TAG = "FirebaseAuth";
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /**
     * Succeeds, and signs the number in, only when the credential's code is the last one sent
     * for its verification id; otherwise fails with FirebaseAuthInvalidCredentialsException. The
     * task is complete when returned.
     */
    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        String phoneNumber = PhoneAuthProvider.phoneNumberForCode(
                credential.getVerificationId(), credential.getSmsCode());
        if (phoneNumber == null) {
            Log.e(TAG, "signInWithCredential: invalid code for " + credential.getVerificationId());
            source.setException(new FirebaseAuthInvalidCredentialsException(
                    "ERROR_INVALID_VERIFICATION_CODE",
                    "The SMS verification code is invalid for this verification id."));
            return source.getTask();
        }
        String uid = UUID.nameUUIDFromBytes(phoneNumber.getBytes(Charset.forName("UTF-8")))
                .toString().replace("-", "");
        FirebaseUser user = new FirebaseUser(uid, phoneNumber);
        synchronized (this) {
            currentUser = user;
        }
        Log.i(TAG, "signInWithCredential: signed in " + phoneNumber);
        source.setResult(new AuthResult(user));
        return source.getTask();
    }

    /**
     * The user signed in by this process, or null.
     */
    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void signOut() {
        currentUser = null;
    }
}
