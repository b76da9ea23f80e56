/*
 * Stand-in for com.google.firebase.crash.FirebaseCrash (not served in a support-library version):
 * a reported error is logged, not sent.
 */
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {
    private static final String TAG = "FirebaseCrash";

    private FirebaseCrash() {
    }

    public static void report(Throwable throwable) {
        Log.e(TAG, "report", throwable);
    }
}
