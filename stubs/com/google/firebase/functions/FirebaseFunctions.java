package com.google.firebase.functions;

/** Stand-in for Firebase Functions' FirebaseFunctions: callables run in-process (see Callables) on the database stand-in. */
public class FirebaseFunctions {
    private static final FirebaseFunctions instance = new FirebaseFunctions();

    private FirebaseFunctions() {
    }

    public static FirebaseFunctions getInstance(String region) {
        return instance;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(name);
    }
}
