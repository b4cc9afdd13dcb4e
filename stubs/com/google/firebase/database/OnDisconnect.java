package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Firebase Realtime Database's OnDisconnect: writes the server makes when the client's
 * connection drops. The in-memory tree never loses its connection ({@code .info/connected} stays true),
 * so these writes are accepted and never applied.
 */
public class OnDisconnect {
    OnDisconnect() {
    }

    public Task<Void> setValue(Object value) {
        return FirebaseDatabase.completed();
    }

    public Task<Void> removeValue() {
        return FirebaseDatabase.completed();
    }
}
