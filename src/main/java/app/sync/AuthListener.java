package app.sync;

/**
 * Told by AuthManager when the parent's session starts or ends.
 */
public interface AuthListener {
    void onLoggedIn();
    void onLoggedOut();
    void onAuthStateChanged();
}
