package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Firebase Realtime Database's Query: a location of the in-memory tree (see FirebaseDatabase),
 * optionally ordered by a child (or the key), cut by startAt/endAt and limitToFirst. Listeners attached to a
 * query see only the children it keeps, in its order.
 */
public class Query {
    final List<String> path;
    private final String orderBy;
    private final Double start, end;
    private final int limit;

    Query(List<String> path, String orderBy, Double start, Double end, int limit) {
        this.path = path;
        this.orderBy = orderBy;
        this.start = start;
        this.end = end;
        this.limit = limit;
    }

    public Query orderByChild(String child) {
        return new Query(path, child, start, end, limit);
    }

    public Query orderByKey() {
        return new Query(path, null, start, end, limit);
    }

    public Query startAt(double value) {
        return new Query(path, orderBy, value, end, limit);
    }

    public Query endAt(double value) {
        return new Query(path, orderBy, start, value, limit);
    }

    public Query limitToFirst(int count) {
        return new Query(path, orderBy, start, end, count);
    }

    /** The tree is all in memory, so there is nothing to keep. */
    public void keepSynced(boolean keep) {
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        FirebaseDatabase.listen(this, listener, null);
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        FirebaseDatabase.listen(this, null, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        FirebaseDatabase.unlisten(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        FirebaseDatabase.unlisten(path, listener);
    }

    /** The value this query shows now: the node itself, or the kept children in query order. */
    @SuppressWarnings("unchecked")
    Object view() {
        Object node = FirebaseDatabase.get(path);
        if (orderBy == null && start == null && end == null && limit == 0) return node;
        if (!(node instanceof Map)) return null;
        List<Map.Entry<String, Object>> entries = new ArrayList<>(((Map<String, Object>) node).entrySet());
        if (orderBy != null) {
            entries.sort((a, b) -> {
                int c = compare(sortValue(a), sortValue(b));
                return c != 0 ? c : FirebaseDatabase.KEY_ORDER.compare(a.getKey(), b.getKey());
            });
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : entries) {
            Object v = sortValue(e);
            if (start != null && compare(v, start) < 0 || end != null && compare(v, end) > 0) continue;
            out.put(e.getKey(), e.getValue());
            if (out.size() == limit) break;
        }
        return out.isEmpty() ? null : out;
    }

    private Object sortValue(Map.Entry<String, Object> e) {
        return orderBy == null ? e.getKey() : FirebaseDatabase.childOf(e.getValue(), FirebaseDatabase.split(orderBy));
    }

    /** The real service's order of values: null, booleans, numbers, text, then objects. */
    private static int compare(Object a, Object b) {
        int r = Integer.compare(rank(a), rank(b));
        if (r != 0 || a == null) return r;
        if (a instanceof Boolean) return ((Boolean) a).compareTo((Boolean) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        return v == null ? 0 : v instanceof Boolean ? 1 : v instanceof Number ? 2 : v instanceof String ? 3 : 4;
    }
}
