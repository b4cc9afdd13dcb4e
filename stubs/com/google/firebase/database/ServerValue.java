package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

/** Stand-in for Firebase Realtime Database's ServerValue: a placeholder the tree stores as the current millis (Long). */
public class ServerValue {
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
