package com.app.sesh;

import com.app.sesh.utils.CommonUtil;
import com.google.firebase.database.FirebaseDatabase;

import backend.ReplacementServer;

/**
 * The application Robolectric makes for every test (it takes a Test-prefixed subclass of the
 * manifest's application when there is one): the host's part for tests. The replacement server
 * starts before anything loads Constant, whose base URLs it sets; each test's install starts with
 * an empty database and empty app preferences, which the app caches across tests otherwise.
 */
public class TestSeshApp extends SeshApp {

    static {
        ReplacementServer.start();
    }

    @Override
    public void onCreate() {
        FirebaseDatabase.resetForTests();
        CommonUtil.getSharedPref(this).edit().clear().commit();
        super.onCreate();
    }
}
