/*
 * Replacement for com.google.firebase.database.FirebaseDatabase of the Firebase Realtime Database
 * (not served for the support library): one in-memory tree per process, reached through
 * references. Nothing is sent anywhere and nothing is kept after the process ends.
 */
package com.google.firebase.database;

import java.util.Collections;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    /** Nothing to do: the tree lives in memory only. */
    public void setPersistenceEnabled(boolean isEnabled) {
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(Collections.<String>emptyList());
    }

    /** The location at path, whose keys are separated by slashes. */
    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    /**
     * Stand-in plumbing for tests, not part of Firebase: empties the tree and drops every listener
     * (and the callbacks already posted to them), so each test starts clean.
     */
    public static void resetForTests() {
        Repo.reset();
    }
}
