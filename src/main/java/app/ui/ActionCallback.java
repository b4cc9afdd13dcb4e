/*
 * Callback contract for a UI action: confirm, cancel, dismiss, or deliver a message string.
 */
package app.ui;

public interface ActionCallback {

    void onConfirm();
    void onCancel();
    void onDismiss();
    void onMessage(String message);
}
