package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

/** Stand-in for Firebase Authentication's FirebaseUser: the signed-in account (uid and e-mail). */
public class FirebaseUser {
    private final String uid;
    private final String email;

    FirebaseUser(String uid, String email) {
        this.uid = uid;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    /** A fresh opaque token for this account, given on the main looper. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        final TaskCompletionSource<GetTokenResult> result = new TaskCompletionSource<>();
        FirebaseAuth.onMain(() -> result.setResult(new GetTokenResult(uid + "." + System.currentTimeMillis())));
        return result.getTask();
    }
}
