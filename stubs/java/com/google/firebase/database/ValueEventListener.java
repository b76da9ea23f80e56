/*
 * Replacement for com.google.firebase.database.ValueEventListener of the Firebase Realtime Database
 * (not served for the support library): told the whole value at a location, once on attach and
 * again after every change of it, on the main thread.
 */
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot dataSnapshot);

    /** Never called by this replacement: reads are not refused. */
    void onCancelled(DatabaseError databaseError);
}
