package com.google.firebase.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for Firebase Realtime Database's DataSnapshot: an unchanging copy of one location of the in-memory tree. */
public class DataSnapshot {
    private final List<String> path;
    private final Object value;

    DataSnapshot(List<String> path, Object value) {
        this.path = path;
        this.value = value;
    }

    public DataSnapshot child(String path) {
        List<String> sub = FirebaseDatabase.split(path);
        return new DataSnapshot(FirebaseDatabase.join(this.path, path), FirebaseDatabase.childOf(value, sub));
    }

    public boolean exists() {
        return value != null;
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public boolean hasChildren() {
        return value instanceof Map;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> out = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                out.add(new DataSnapshot(FirebaseDatabase.join(path, (String) e.getKey()), e.getValue()));
            }
        }
        return out;
    }

    /** The last path segment, or null at the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** String, Long, Double, Boolean, a Map of these, or null when nothing is stored here. */
    public Object getValue() {
        return copy(value);
    }

    public <T> T getValue(Class<T> type) {
        return type.cast(getValue());
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(path);
    }

    private static Object copy(Object v) {
        if (!(v instanceof Map)) return v;
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) out.put((String) e.getKey(), copy(e.getValue()));
        return out;
    }
}
