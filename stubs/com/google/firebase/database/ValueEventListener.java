package com.google.firebase.database;

/** Stand-in for Firebase Realtime Database's ValueEventListener: told the whole value at a location. */
public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
