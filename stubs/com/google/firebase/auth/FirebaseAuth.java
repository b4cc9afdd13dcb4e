package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Firebase Authentication's FirebaseAuth: e-mail/password sign-in against the accounts that the
 * Functions stand-in's reg_user creates. The accounts live in the database stand-in's tree as
 * ".auth/&lt;uid&gt;" = {email, password} (the real service forbids '.' in keys, so the app never meets them;
 * a starting JSON tree may hold accounts too). The signed-in user is kept in memory; FirebaseDatabase.reset()
 * puts a new instance in place (nobody signed in, no state listeners). Results and state-listener calls come on
 * the main looper; a state listener is also called once when added.
 */
public class FirebaseAuth {
    private static FirebaseAuth instance = new FirebaseAuth();
    private volatile FirebaseUser user;
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        return instance;
    }

    /** Stand-in only (called by FirebaseDatabase.reset()): a new instance, nobody signed in, no state listeners. */
    public static synchronized void reset() {
        instance = new FirebaseAuth();
    }

    public FirebaseUser getCurrentUser() {
        return user;
    }

    public Task<AuthResult> signInWithEmailAndPassword(final String email, final String password) {
        final TaskCompletionSource<AuthResult> result = new TaskCompletionSource<>();
        final DatabaseReference accounts = FirebaseDatabase.getInstance().getReference(".auth");
        accounts.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                accounts.removeEventListener(this);
                for (DataSnapshot account : snapshot.getChildren()) {
                    Object mail = account.child("email").getValue();
                    if (mail != null && mail.toString().equalsIgnoreCase(email) && password.equals(account.child("password").getValue())) {
                        user = new FirebaseUser(account.getKey(), mail.toString());
                        changed();
                        result.setResult(new AuthResult(user));
                        return;
                    }
                }
                result.setException(new Exception("no account with this e-mail and password"));
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        return result.getTask();
    }

    public void signOut() {
        user = null;
        changed();
    }

    public void addAuthStateListener(final AuthStateListener listener) {
        listeners.add(listener);
        onMain(() -> listener.onAuthStateChanged(this));
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    private void changed() {
        for (final AuthStateListener l : listeners) onMain(() -> l.onAuthStateChanged(this));
    }

    static void onMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
