package app.sync;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.Vector;

/**
 * The parent's session on the sign-in service (e-mail and password; password =
 * AppUtils.md5Salted(email, pin)). The names are swapped: getUserEmail and getCurrentId give the
 * account's uid (the key of dp/ and my/), getUserId gives its e-mail.
 */
public class AuthManager {
    private static final Vector<AuthListener> listeners = new Vector<>();
    private static FirebaseAuth.AuthStateListener stateListener;
    private static FirebaseAuth stateAuth;

    public static void init(Context context) {
        SyncUtils.init(context);
        if (stateAuth != FirebaseAuth.getInstance()) {
            stateAuth = FirebaseAuth.getInstance();
            stateListener = new FirebaseAuth.AuthStateListener() {
                @Override
                public void onAuthStateChanged(FirebaseAuth auth) {
                    for (AuthListener l : new Vector<>(listeners)) l.onAuthStateChanged();
                }
            };
            FirebaseAuth.getInstance().addAuthStateListener(stateListener);
        }
    }

    /** Like Firebase's state listener, a new listener hears the current state once, on the main looper. */
    public static void addListener(Context context, final AuthListener listener) {
        init(context);
        if (!listeners.contains(listener)) listeners.add(listener);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!listeners.contains(listener)) return;
                if (isLoggedIn()) listener.onLoggedIn();
                else listener.onLoggedOut();
            }
        });
    }

    public static void removeListener(AuthListener listener) {
        listeners.remove(listener);
    }

    public static boolean isLoggedIn() {
        return FirebaseAuth.getInstance().getCurrentUser() != null;
    }

    /** Listeners hear onLoggedIn on success and onLoggedOut on failure. */
    public static void signIn(Context context, String email, String password) {
        signInWithCallback(context, email, password, null);
    }

    /** The callback's execute runs on success, isSkipped on failure; listeners are told as in signIn. */
    public static void signInWithCallback(Context context, String email, String password, final LoginCallback callback) {
        init(context);
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password)
                .addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                    @Override
                    public void onSuccess(AuthResult result) {
                        if (callback != null) callback.execute();
                        for (AuthListener l : new Vector<>(listeners)) l.onLoggedIn();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if (callback != null) callback.isSkipped();
                        for (AuthListener l : new Vector<>(listeners)) l.onLoggedOut();
                    }
                });
    }

    public static void signOut() {
        boolean was = isLoggedIn();
        FirebaseAuth.getInstance().signOut();
        if (was) {
            for (AuthListener l : new Vector<>(listeners)) l.onLoggedOut();
        }
    }

    public static void refreshToken() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) user.getIdToken(true);
    }

    /** The signed-in account's uid ("" when signed out). */
    public static String getUserEmail() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        return (user != null && user.getUid() != null) ? user.getUid() : "";
    }

    /** The same uid as getUserEmail. */
    public static String getCurrentId() {
        return getUserEmail();
    }

    /** The signed-in account's e-mail ("" when signed out). */
    public static String getUserId() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        return (user != null && user.getEmail() != null) ? user.getEmail() : "";
    }
}
