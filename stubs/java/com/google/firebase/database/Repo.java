/*
 * Part of the replacement for the Firebase Realtime Database (not served for the support library):
 * the one in-memory tree of this process, the listeners attached to it, and the delivery of their
 * callbacks on the main looper. Writes change the tree at once, under one lock, from any thread.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.regex.Pattern;

/**
 * The database of this process. The tree is nested HashMaps whose leaves are String, Long, Double
 * or Boolean; it never holds an empty map or a null, so a location without data is simply absent.
 */
final class Repo {
    private static final Object LOCK = new Object();
    /** Characters of push keys, in ascending ASCII order so that keys sort as they are made. */
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Pattern INT_KEY = Pattern.compile("-?(0|[1-9][0-9]{0,9})");
    private static final Object NONE = new Object();

    private static HashMap<String, Object> root = new HashMap<>();
    /** What the .info locations read: the connection never drops. */
    private static final HashMap<String, Object> INFO = new HashMap<>();
    private static final List<Registration> REGISTRATIONS = new ArrayList<>();
    /** Raised by reset(), so callbacks posted before it are dropped. */
    private static volatile int generation;
    private static long lastPushTime;
    private static long pushCounter;
    /** Where callbacks run; null means the main looper. Plain-Java checks may set a direct one. */
    static Executor mainThread;

    static {
        INFO.put("connected", Boolean.TRUE);
    }

    private Repo() {
    }

    /**
     * Splits a path at its slashes, dropping empty parts, and refuses the characters Firebase
     * refuses in keys.
     */
    static List<String> parsePath(List<String> base, String path) {
        List<String> out = new ArrayList<>(base);
        for (String part : path.split("/")) {
            if (part.isEmpty()) continue;
            if (!(out.isEmpty() && part.equals(".info"))) checkKey(part, path);
            out.add(part);
        }
        return Collections.unmodifiableList(out);
    }

    static void checkKey(String key, String where) {
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            if (c == '.' || c == '#' || c == '$' || c == '[' || c == ']' || c == '/' || c < 32 || c == 127) {
                throw new DatabaseException("Invalid Firebase Database path: " + where
                        + ". Firebase Database paths must not contain '.', '#', '$', '[', or ']'");
            }
        }
    }

    /** A new key that no earlier push made, sorting after all of them: time in ms, then a counter. */
    static synchronized String nextPushKey() {
        long time = Math.max(System.currentTimeMillis(), lastPushTime);
        lastPushTime = time;
        long count = pushCounter++;
        char[] key = new char[20];
        for (int i = 7; i >= 0; i--) {
            key[i] = PUSH_CHARS.charAt((int) (time % 64));
            time /= 64;
        }
        for (int i = 19; i >= 8; i--) {
            key[i] = PUSH_CHARS.charAt((int) (count % 64));
            count /= 64;
        }
        return new String(key);
    }

    /**
     * Firebase's key order: keys that are 32-bit integers first, by value; then the others as
     * strings.
     */
    static int compareKeys(String a, String b) {
        Integer ia = intKey(a);
        Integer ib = intKey(b);
        if (ia != null && ib != null) return ia.compareTo(ib);
        if (ia != null) return -1;
        if (ib != null) return 1;
        return a.compareTo(b);
    }

    private static Integer intKey(String key) {
        if (!INT_KEY.matcher(key).matches()) return null;
        long value = Long.parseLong(key);
        return value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE ? (int) value : null;
    }

    /** Replaces the data at path by value (a tree value made by Mapper.toPlain; null removes it). */
    static void set(List<String> path, Object value) {
        synchronized (LOCK) {
            put(path, value);
            changed(Collections.singletonList(path));
        }
    }

    /** Writes every tree value at its path at once, then tells the listeners. */
    static void update(Map<List<String>, Object> values) {
        synchronized (LOCK) {
            for (Map.Entry<List<String>, Object> entry : values.entrySet()) {
                put(entry.getKey(), entry.getValue());
            }
            changed(new ArrayList<>(values.keySet()));
        }
    }

    /** A copy of the data at path as it is now; null when there is none. */
    static Object read(List<String> path) {
        synchronized (LOCK) {
            return Mapper.copy(nodeAt(path));
        }
    }

    static void addListener(Query query, ValueEventListener valueListener, ChildEventListener childListener,
                            boolean once) {
        synchronized (LOCK) {
            Registration registration = new Registration(query, valueListener, childListener, generation);
            registration.refresh();
            if (!once) REGISTRATIONS.add(registration);
        }
    }

    /** Drops the listener from every query at path, as removing it from a location does. */
    static void removeListener(List<String> path, Object listener) {
        synchronized (LOCK) {
            for (Iterator<Registration> it = REGISTRATIONS.iterator(); it.hasNext(); ) {
                Registration registration = it.next();
                if (registration.query.path.equals(path)
                        && (registration.valueListener == listener || registration.childListener == listener)) {
                    registration.removed = true;
                    it.remove();
                }
            }
        }
    }

    /** Empties the tree and drops every listener, with the callbacks already posted to them. */
    static void reset() {
        synchronized (LOCK) {
            root = new HashMap<>();
            for (Registration registration : REGISTRATIONS) {
                registration.removed = true;
            }
            REGISTRATIONS.clear();
            generation++;
        }
    }

    /** Runs the callback on the main looper. */
    static void post(Runnable runnable) {
        Executor executor = mainThread;
        if (executor != null) {
            executor.execute(runnable);
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    private static Object nodeAt(List<String> path) {
        Object node = root;
        int i = 0;
        if (!path.isEmpty() && path.get(0).equals(".info")) {
            node = INFO;
            i = 1;
        }
        for (; i < path.size() && node != null; i++) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(path.get(i)) : null;
        }
        if (node instanceof Map && ((Map<?, ?>) node).isEmpty()) return null;
        return node;
    }

    @SuppressWarnings("unchecked")
    private static void put(List<String> path, Object value) {
        if (path.isEmpty()) {
            root = value instanceof HashMap ? (HashMap<String, Object>) value : new HashMap<String, Object>();
            return;
        }
        List<HashMap<String, Object>> parents = new ArrayList<>();
        HashMap<String, Object> parent = root;
        for (int i = 0; i < path.size() - 1; i++) {
            parents.add(parent);
            Object next = parent.get(path.get(i));
            if (!(next instanceof HashMap)) {
                if (value == null) return;
                next = new HashMap<String, Object>();
                parent.put(path.get(i), next);
            }
            parent = (HashMap<String, Object>) next;
        }
        String last = path.get(path.size() - 1);
        if (value == null) {
            parent.remove(last);
        } else {
            parent.put(last, value);
        }
        // A location left without children disappears, and so on upwards.
        for (int i = path.size() - 2; i >= 0 && parent.isEmpty(); i--) {
            parents.get(i).remove(path.get(i));
            parent = parents.get(i);
        }
    }

    /** Lets every listener whose location is at, above or below a written path see the change. */
    private static void changed(List<List<String>> paths) {
        for (Registration registration : new ArrayList<>(REGISTRATIONS)) {
            for (List<String> path : paths) {
                if (overlaps(registration.query.path, path)) {
                    registration.refresh();
                    break;
                }
            }
        }
    }

    private static boolean overlaps(List<String> a, List<String> b) {
        int n = Math.min(a.size(), b.size());
        return a.subList(0, n).equals(b.subList(0, n));
    }

    /** One attached listener and what it was last told. */
    private static final class Registration {
        final Query query;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        final int generation;
        volatile boolean removed;
        Object last = NONE;

        Registration(Query query, ValueEventListener valueListener, ChildEventListener childListener,
                     int generation) {
            this.query = query;
            this.valueListener = valueListener;
            this.childListener = childListener;
            this.generation = generation;
        }

        /** Compares the listener's view of the tree with what it was last told, and posts the difference. */
        @SuppressWarnings("unchecked")
        void refresh() {
            Object node = Mapper.copy(nodeAt(query.path));
            DatabaseReference ref = query.getRef();
            if (valueListener != null) {
                Object view;
                final DataSnapshot snapshot;
                if (query.isDefault()) {
                    view = node;
                    snapshot = new DataSnapshot(ref, node, null);
                } else {
                    LinkedHashMap<String, Object> selected = query.select(node);
                    view = selected;
                    snapshot = new DataSnapshot(ref, selected.isEmpty() ? null : new HashMap<>(selected),
                            new ArrayList<>(selected.keySet()));
                }
                if (last != NONE && (view == null ? last == null : view.equals(last))) return;
                last = view;
                deliver(() -> valueListener.onDataChange(snapshot));
                return;
            }
            LinkedHashMap<String, Object> now = query.select(node);
            LinkedHashMap<String, Object> before = last == NONE
                    ? new LinkedHashMap<String, Object>() : (LinkedHashMap<String, Object>) last;
            last = now;
            for (Map.Entry<String, Object> entry : before.entrySet()) {
                if (!now.containsKey(entry.getKey())) {
                    final DataSnapshot snapshot = new DataSnapshot(new DatabaseReference(
                            parsePath(query.path, entry.getKey())), entry.getValue(), null);
                    deliver(() -> childListener.onChildRemoved(snapshot));
                }
            }
            String previous = null;
            for (Map.Entry<String, Object> entry : now.entrySet()) {
                final String previousName = previous;
                final DataSnapshot snapshot = new DataSnapshot(new DatabaseReference(
                        parsePath(query.path, entry.getKey())), entry.getValue(), null);
                if (!before.containsKey(entry.getKey())) {
                    deliver(() -> childListener.onChildAdded(snapshot, previousName));
                } else if (!before.get(entry.getKey()).equals(entry.getValue())) {
                    deliver(() -> childListener.onChildChanged(snapshot, previousName));
                }
                previous = entry.getKey();
            }
        }

        private void deliver(final Runnable callback) {
            post(() -> {
                if (!removed && generation == Repo.generation) callback.run();
            });
        }
    }
}
