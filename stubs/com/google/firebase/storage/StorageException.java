package com.google.firebase.storage;

/** Stand-in for Firebase Storage's StorageException: a failed storage operation with its HTTP result code (404: no such object). */
public class StorageException extends Exception {
    private final int httpResultCode;

    StorageException(int httpResultCode, String message) {
        super(message);
        this.httpResultCode = httpResultCode;
    }

    public int getHttpResultCode() {
        return httpResultCode;
    }
}
