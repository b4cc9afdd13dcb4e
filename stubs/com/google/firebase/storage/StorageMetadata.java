package com.google.firebase.storage;

/** Stand-in for Firebase Storage's StorageMetadata: the update time of a stored object. */
public class StorageMetadata {
    private final long updatedTimeMillis;

    StorageMetadata(long updatedTimeMillis) {
        this.updatedTimeMillis = updatedTimeMillis;
    }

    public long getUpdatedTimeMillis() {
        return updatedTimeMillis;
    }
}
