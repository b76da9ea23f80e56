/*
 * Stand-in for com.google.firebase.auth.PhoneAuthProvider of Firebase Auth (the sign-in
 * service): phone verification without an SMS. The code is "sent" by logging it.
 */
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Each verifyPhoneNumber request checks the number with libphonenumber, makes a random 6-digit
 * code under a new verification id, logs "SMS code for <number>: <code>" under tag FirebaseAuth
 * and reports onCodeSent, then onCodeAutoRetrievalTimeOut once the timeout has passed (no code is
 * ever read automatically). Every callback is posted to the main looper. The codes live in memory
 * for the process.
 */
public class PhoneAuthProvider {
    private static final String TAG = "FirebaseAuth";
    private static final PhoneAuthProvider INSTANCE = new PhoneAuthProvider();
    /**
     * Verification id to the number and the code sent for it.
     */
    private static final Map<String, String[]> SENT_CODES = new HashMap<>();
    private static final Random RANDOM = new Random();

    private PhoneAuthProvider() {
    }

    public static PhoneAuthProvider getInstance() {
        return INSTANCE;
    }

    public static PhoneAuthCredential getCredential(String verificationId, String code) {
        return new PhoneAuthCredential(verificationId, code);
    }

    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  OnVerificationStateChangedCallbacks callbacks) {
        sendCode(phoneNumber, unit.toMillis(timeout), callbacks);
    }

    /**
     * A resend: like the first request, with a new code under a new verification id. A null
     * token makes it a fresh request, which is the same here.
     */
    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  OnVerificationStateChangedCallbacks callbacks,
                                  ForceResendingToken forceResendingToken) {
        sendCode(phoneNumber, unit.toMillis(timeout), callbacks);
    }

    private void sendCode(final String phoneNumber, long timeoutMillis,
                          final OnVerificationStateChangedCallbacks callbacks) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        if (!isValidInternationalNumber(phoneNumber)) {
            Log.e(TAG, "verifyPhoneNumber: invalid number " + phoneNumber);
            final FirebaseAuthInvalidCredentialsException e = new FirebaseAuthInvalidCredentialsException(
                    "ERROR_INVALID_PHONE_NUMBER",
                    "The format of the phone number provided is incorrect. Enter the number as"
                            + " + country code and subscriber number, e.g. +14155552671.");
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callbacks.onVerificationFailed(e);
                }
            });
            return;
        }
        final String verificationId = UUID.randomUUID().toString();
        String code = String.format(Locale.US, "%06d", RANDOM.nextInt(1000000));
        synchronized (SENT_CODES) {
            SENT_CODES.put(verificationId, new String[]{phoneNumber, code});
        }
        Log.i(TAG, "SMS code for " + phoneNumber + ": " + code);
        final ForceResendingToken token = new ForceResendingToken();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callbacks.onCodeSent(verificationId, token);
            }
        });
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                callbacks.onCodeAutoRetrievalTimeOut(verificationId);
            }
        }, timeoutMillis);
    }

    /**
     * Parsed with no default region, so only numbers written with "+" and a country code pass.
     */
    private static boolean isValidInternationalNumber(String phoneNumber) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            return util.isValidNumber(util.parse(phoneNumber, null));
        } catch (NumberParseException e) {
            return false;
        }
    }

    /**
     * The number that verificationId was sent to, when code is the code sent for it; null
     * otherwise.
     */
    static String phoneNumberForCode(String verificationId, String code) {
        synchronized (SENT_CODES) {
            String[] sent = verificationId == null ? null : SENT_CODES.get(verificationId);
            if (sent != null && sent[1].equals(code)) {
                return sent[0];
            }
            return null;
        }
    }

    /**
     * Handed to onCodeSent; passed back to ask for a resend.
     */
    public static class ForceResendingToken {
        ForceResendingToken() {
        }
    }

    /**
     * The verification outcome. This stand-in never verifies automatically, so
     * onVerificationCompleted is only called by a caller's own code.
     */
    public abstract static class OnVerificationStateChangedCallbacks {

        public abstract void onVerificationCompleted(PhoneAuthCredential phoneAuthCredential);

        public abstract void onVerificationFailed(com.google.firebase.FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken forceResendingToken) {
        }

        public void onCodeAutoRetrievalTimeOut(String verificationId) {
        }
    }
}
