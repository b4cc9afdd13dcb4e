package com.google.firebase.storage;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Storage's FirebaseStorage: one in-memory object store (bytes and update time by
 * path), shared by every bucket URL. Objects are put in with StorageReference.putBytes; results come on the
 * main looper. FirebaseDatabase.reset() empties it (through reset()).
 */
public class FirebaseStorage {
    private static final FirebaseStorage instance = new FirebaseStorage();
    static final Map<String, byte[]> bytes = new HashMap<>();
    static final Map<String, Long> updated = new HashMap<>();

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance(String bucketUrl) {
        return instance;
    }

    /** Stand-in only: removes every stored object. */
    public static void reset() {
        synchronized (bytes) {
            bytes.clear();
            updated.clear();
        }
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }
}
