/*
 * Stand-in for com.google.firebase.FirebaseApp (not served in a support-library version): keeps the
 * application context that the other Firebase stand-ins and replacements use.
 */
package com.google.firebase;

import android.content.Context;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

public class FirebaseApp {
    private static final String TAG = "FirebaseApp";
    private static FirebaseApp instance;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * Makes the default app from the context's application (a new Application, as each
     * Robolectric test has, replaces the last one), then makes this install's push token as
     * Firebase's auto-init does.
     */
    public static FirebaseApp initializeApp(Context context) {
        Context applicationContext = context.getApplicationContext();
        synchronized (FirebaseApp.class) {
            instance = new FirebaseApp(applicationContext != null ? applicationContext : context);
        }
        Log.d(TAG, "initializeApp: default app ready");
        FirebaseInstanceId.getInstance().getToken();
        return instance;
    }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process. "
                    + "Make sure to call FirebaseApp.initializeApp(Context) first.");
        }
        return instance;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
