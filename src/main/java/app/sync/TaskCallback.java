package app.sync;

/**
 * Outcome of one write.
 */
public interface TaskCallback {
    void onSuccess();
    void onFailure();
}
