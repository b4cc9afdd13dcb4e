package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for Firebase Realtime Database's DatabaseReference: a path in the in-memory tree (see FirebaseDatabase). */
public class DatabaseReference extends Query {
    DatabaseReference(List<String> path) {
        super(path, null, null, null, 0);
    }

    public DatabaseReference child(String path) {
        return new DatabaseReference(FirebaseDatabase.join(this.path, path));
    }

    /** The parent location, or null at the root. */
    public DatabaseReference getParent() {
        return path.isEmpty() ? null : new DatabaseReference(path.subList(0, path.size() - 1));
    }

    /** The last path segment, or null at the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** A new child whose key sorts after every key pushed before it. */
    public DatabaseReference push() {
        return child(FirebaseDatabase.pushId());
    }

    public OnDisconnect onDisconnect() {
        return new OnDisconnect();
    }

    public Task<Void> setValue(Object value) {
        return FirebaseDatabase.write(Collections.singletonMap(path, value));
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    /** Each key is a path below this location; each value replaces what is there (null deletes). */
    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<List<String>, Object> changes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) changes.put(FirebaseDatabase.join(path, e.getKey()), e.getValue());
        return FirebaseDatabase.write(changes);
    }
}
