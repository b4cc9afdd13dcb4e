package app.sync;

/**
 * Receives one value read from the database, or onCanceled when it can't be read.
 */
public interface ValueListener {
    void onResult(String value);
    void onCanceled();
}
