package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;

/** Stand-in for Firebase Functions' HttpsCallableReference: one named callable (see Callables). */
public class HttpsCallableReference {
    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    /** Runs the callable as the signed-in user; the result (a {code: ...} map) comes on the main looper. */
    public Task<HttpsCallableResult> call(Object data) {
        return Callables.call(name, data);
    }
}
