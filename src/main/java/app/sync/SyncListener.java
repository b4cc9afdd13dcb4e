package app.sync;

/**
 * Events of every sync class: a write started, a snapshot was processed, a write finished (ok or
 * not), the subscription was cancelled by the server.
 */
public interface SyncListener {
    void onReady();
    void onUpdated();
    void onCompleted();
    void onCanceled();
}
