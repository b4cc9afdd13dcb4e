/*
 * Callback pair through which DatabaseWatcher reports user-data changes and cancellation.
 */
package app.chat;

public interface DataListener {
    void onDataChanged();

    void onCanceled();
}
