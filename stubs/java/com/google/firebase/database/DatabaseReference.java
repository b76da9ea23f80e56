/*
 * Replacement for com.google.firebase.database.DatabaseReference of the Firebase Realtime Database
 * (not served for the support library): a location of the in-memory tree. Writes change the tree
 * at once; listeners, completion listeners and the returned Task hear of them on the main thread.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    /** Told, on the main thread, that a write is done; the error is always null here. */
    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(List<String> path) {
        super(path);
    }

    /** The location at pathString (which may hold slashes) below this one. */
    public DatabaseReference child(String pathString) {
        return new DatabaseReference(Repo.parsePath(path, pathString));
    }

    /** A new child whose key no earlier push made and sorts after all of them. */
    public DatabaseReference push() {
        return child(Repo.nextPushKey());
    }

    /** The last key of this location; null at the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /**
     * Replaces the data here by value: a Map, List, String, Number, Boolean, an object mapped by its
     * getters and public fields, or null, which removes it.
     */
    public Task<Void> setValue(Object value) {
        Repo.set(path, Mapper.toPlain(value));
        return done();
    }

    public void setValue(Object value, CompletionListener listener) {
        Repo.set(path, Mapper.toPlain(value));
        complete(listener);
    }

    /**
     * Writes each value at its key here; keys may be paths, and a null value removes. Firebase
     * takes a Map&lt;String, Object&gt;; this takes any map with String keys, because
     * AddParticipantFragment passes a Map&lt;String, MyDataModel&gt;.
     */
    public Task<Void> updateChildren(Map<String, ?> update) {
        Repo.update(plainUpdate(update));
        return done();
    }

    public void updateChildren(Map<String, ?> update, CompletionListener listener) {
        Repo.update(plainUpdate(update));
        complete(listener);
    }

    public Task<Void> removeValue() {
        Repo.set(path, null);
        return done();
    }

    public void removeValue(CompletionListener listener) {
        Repo.set(path, null);
        complete(listener);
    }

    /**
     * Stand-in plumbing, not part of Firebase: the data here as it is now, read at once on the
     * calling thread. It serves the replacement server (backend.ReplacementServer), whose HTTP
     * thread must not wait for a listener callback on the main looper.
     */
    public DataSnapshot getSnapshotNow() {
        return new DataSnapshot(this, Repo.read(path), null);
    }

    /** Writes to do when this client disconnects, which never happens here. */
    public OnDisconnect onDisconnect() {
        return new OnDisconnect(this);
    }

    private Map<List<String>, Object> plainUpdate(Map<String, ?> update) {
        Map<List<String>, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, ?> entry : update.entrySet()) {
            values.put(Repo.parsePath(path, entry.getKey()), Mapper.toPlain(entry.getValue()));
        }
        return values;
    }

    private static Task<Void> done() {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }

    void complete(final CompletionListener listener) {
        if (listener != null) {
            Repo.post(() -> listener.onComplete(null, this));
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DatabaseReference && path.equals(((DatabaseReference) other).path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (String key : path) {
            builder.append('/').append(key);
        }
        return builder.length() == 0 ? "/" : builder.toString();
    }
}
