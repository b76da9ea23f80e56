/*
 * Replacement for com.google.firebase.database.ChildEventListener of the Firebase Realtime Database
 * (not served for the support library): told about the children of a location, each child as it is
 * added, changed or removed, on the main thread.
 */
package com.google.firebase.database;

public interface ChildEventListener {

    /** Called for every child on attach, then for each new one; previousChildName is the child before it, or null. */
    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    /** Never called by this replacement. */
    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    /** Never called by this replacement: reads are not refused. */
    void onCancelled(DatabaseError error);
}
