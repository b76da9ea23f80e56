/*
 * Replacement for com.google.firebase.database.OnDisconnect of the Firebase Realtime Database (not
 * served for the support library). The in-memory database never loses its connection, so the
 * writes given here are checked and logged, and never done; completion is reported at once.
 */
package com.google.firebase.database;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class OnDisconnect {
    private static final String TAG = "OnDisconnect";
    private final DatabaseReference ref;

    OnDisconnect(DatabaseReference ref) {
        this.ref = ref;
    }

    public Task<Void> setValue(Object value) {
        Log.d(TAG, "setValue at " + ref + " recorded (never runs): " + Mapper.toPlain(value));
        return Tasks.forResult(null);
    }

    public void setValue(Object value, DatabaseReference.CompletionListener listener) {
        Log.d(TAG, "setValue at " + ref + " recorded (never runs): " + Mapper.toPlain(value));
        ref.complete(listener);
    }

    public Task<Void> updateChildren(Map<String, Object> update) {
        Log.d(TAG, "updateChildren at " + ref + " recorded (never runs): " + Mapper.toPlain(update));
        return Tasks.forResult(null);
    }
}
