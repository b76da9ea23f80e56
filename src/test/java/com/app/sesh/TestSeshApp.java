package com.app.sesh;

import android.app.KeyguardManager;

import com.app.sesh.utils.CommonUtil;
import com.google.firebase.database.FirebaseDatabase;

import backend.ReplacementServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The application Robolectric makes for every test (it takes a Test-prefixed subclass of the
 * manifest's application when there is one): the host's part for tests. Each test's install
 * starts with an empty database (then the replacement server, started before anything loads
 * Constant, whose base URLs it sets) and empty app preferences, which the app caches otherwise.
 * The screen is locked: HomeActivity asks to dismiss the lock screen with a null callback, which
 * Robolectric's keyguard, unlike Android's, calls when the screen is not locked.
 */
public class TestSeshApp extends SeshApp {

    @Override
    public void onCreate() {
        FirebaseDatabase.resetForTests();
        ReplacementServer.start();
        CommonUtil.getSharedPref(this).edit().clear().commit();
        shadowOf((KeyguardManager) getSystemService(KEYGUARD_SERVICE)).setKeyguardLocked(true);
        super.onCreate();
    }
}
