/*
 * Replacement for com.google.firebase.database.Query of the Firebase Realtime Database (not served
 * for the support library): a location of the in-memory tree, optionally ordered (by key or by a
 * child), filtered (startAt, endAt, equalTo) and limited (first or last n); listeners attach to it.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    private static final int ORDER_DEFAULT = 0;
    private static final int ORDER_KEY = 1;
    private static final int ORDER_CHILD = 2;

    /** The location's keys from the root; never changed. */
    final List<String> path;
    private int orderBy = ORDER_DEFAULT;
    private List<String> orderChild;
    private boolean hasStart;
    private Object start;
    private boolean hasEnd;
    private Object end;
    private int limit;
    private boolean limitLast;

    Query(List<String> path) {
        this.path = path;
    }

    private Query copy() {
        Query query = new Query(path);
        query.orderBy = orderBy;
        query.orderChild = orderChild;
        query.hasStart = hasStart;
        query.start = start;
        query.hasEnd = hasEnd;
        query.end = end;
        query.limit = limit;
        query.limitLast = limitLast;
        return query;
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(path);
    }

    /** Children ordered by the value at this child path within each (missing values first). */
    public Query orderByChild(String path) {
        Query query = copy();
        query.orderBy = ORDER_CHILD;
        query.orderChild = Repo.parsePath(Collections.<String>emptyList(), path);
        return query;
    }

    public Query orderByKey() {
        Query query = copy();
        query.orderBy = ORDER_KEY;
        return query;
    }

    public Query startAt(String value) {
        return bounded(value, true, false);
    }

    public Query startAt(double value) {
        return bounded(value, true, false);
    }

    public Query endAt(String value) {
        return bounded(value, false, true);
    }

    public Query endAt(double value) {
        return bounded(value, false, true);
    }

    public Query equalTo(String value) {
        return bounded(value, true, true);
    }

    public Query equalTo(double value) {
        return bounded(value, true, true);
    }

    public Query equalTo(boolean value) {
        return bounded(value, true, true);
    }

    private Query bounded(Object value, boolean isStart, boolean isEnd) {
        Query query = copy();
        if (isStart) {
            query.hasStart = true;
            query.start = value;
        }
        if (isEnd) {
            query.hasEnd = true;
            query.end = value;
        }
        return query;
    }

    public Query limitToFirst(int limit) {
        Query query = copy();
        query.limit = limit;
        query.limitLast = false;
        return query;
    }

    public Query limitToLast(int limit) {
        Query query = copy();
        query.limit = limit;
        query.limitLast = true;
        return query;
    }

    /** Calls the listener (on the main thread) with the data now, then after every change of it. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Repo.addListener(this, listener, null, false);
        return listener;
    }

    /** Calls the listener (on the main thread) once, with the data now. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Repo.addListener(this, listener, null, true);
    }

    /** Calls onChildAdded for each child now, then the listener for every child added, changed or removed. */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        Repo.addListener(this, null, listener, false);
        return listener;
    }

    /** Detaches the listener from every query at this location; callbacks already posted are dropped. */
    public void removeEventListener(ValueEventListener listener) {
        Repo.removeListener(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        Repo.removeListener(path, listener);
    }

    /** Nothing to do: the whole tree is always here. */
    public void keepSynced(boolean keepSynced) {
    }

    /** True for a plain location: no order, filter or limit. */
    boolean isDefault() {
        return orderBy == ORDER_DEFAULT && !hasStart && !hasEnd && limit == 0;
    }

    /** The children of node that this query keeps, in its order. */
    @SuppressWarnings("unchecked")
    LinkedHashMap<String, Object> select(Object node) {
        final Map<String, Object> children = node instanceof Map
                ? (Map<String, Object>) node : Collections.<String, Object>emptyMap();
        List<String> keys = new ArrayList<>(children.keySet());
        Collections.sort(keys, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                int order = orderBy == ORDER_CHILD
                        ? compareValues(sortValue(children.get(a)), sortValue(children.get(b))) : 0;
                return order != 0 ? order : Repo.compareKeys(a, b);
            }
        });
        List<String> kept = new ArrayList<>();
        for (String key : keys) {
            if (hasStart && compareToBound(key, children.get(key), start) < 0) continue;
            if (hasEnd && compareToBound(key, children.get(key), end) > 0) continue;
            kept.add(key);
        }
        if (limit > 0 && kept.size() > limit) {
            kept = limitLast ? kept.subList(kept.size() - limit, kept.size()) : kept.subList(0, limit);
        }
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        for (String key : kept) {
            out.put(key, children.get(key));
        }
        return out;
    }

    private int compareToBound(String key, Object child, Object bound) {
        if (orderBy == ORDER_CHILD) return compareValues(sortValue(child), bound);
        return Repo.compareKeys(key, String.valueOf(bound));
    }

    private Object sortValue(Object child) {
        Object value = child;
        for (String key : orderChild) {
            value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
        }
        return value;
    }

    /** Firebase's value order: null, false, true, numbers, strings, then objects. */
    private static int compareValues(Object a, Object b) {
        int rank = Integer.compare(rank(a), rank(b));
        if (rank != 0) return rank;
        if (a instanceof Number) {
            if (a instanceof Long && b instanceof Long) return ((Long) a).compareTo((Long) b);
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return (Boolean) value ? 2 : 1;
        if (value instanceof Number) return 3;
        if (value instanceof String) return 4;
        return 5;
    }
}
