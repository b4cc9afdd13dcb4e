/*
 * Reports sync completion, a change flagged by isAdd, or failure.
 */
package app.sync;

public interface SyncCallback {
    void onCompleted();
    void onChanged(boolean isAdd);
    void onFailed();
}
