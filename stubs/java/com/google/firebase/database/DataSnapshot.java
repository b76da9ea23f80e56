/*
 * Replacement for com.google.firebase.database.DataSnapshot of the Firebase Realtime Database (not
 * served for the support library): an unchanging copy of the data at a location when an event was
 * raised, read as plain values (HashMap, Long, Double, String, Boolean) or mapped to a class.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    /** A tree value, or null when the location holds nothing. */
    private final Object value;
    /** The children's order for a query's snapshot; null means key order. */
    private final List<String> order;

    DataSnapshot(DatabaseReference ref, Object value, List<String> order) {
        this.ref = ref;
        this.value = value;
        this.order = order;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public boolean exists() {
        return value != null;
    }

    /**
     * The data as HashMap&lt;String, Object&gt; (children), Long (whole numbers), Double, String or
     * Boolean; null when there is none. Each call gives a new copy.
     */
    public Object getValue() {
        return Mapper.copy(value);
    }

    /** The data mapped to valueType as Firebase maps it (public setters and fields). */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) Mapper.convert(value, valueType);
    }

    /** The snapshot of the location at path (which may hold slashes) below this one. */
    public DataSnapshot child(String path) {
        DatabaseReference childRef = ref.child(path);
        Object node = value;
        for (String key : childRef.path.subList(ref.path.size(), childRef.path.size())) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return new DataSnapshot(childRef, node, null);
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public boolean hasChildren() {
        return getChildrenCount() > 0;
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    /** The children, in the query's order, else in Firebase's key order. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            List<String> keys = order;
            if (keys == null) {
                keys = new ArrayList<>();
                for (Object key : map.keySet()) {
                    keys.add((String) key);
                }
                Collections.sort(keys, Repo::compareKeys);
            }
            for (String key : keys) {
                children.add(new DataSnapshot(ref.child(key), map.get(key), null));
            }
        }
        return children;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + value + " }";
    }
}
