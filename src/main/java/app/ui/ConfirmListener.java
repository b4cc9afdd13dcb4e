package app.ui;

/** Answer of a ConfirmDialog. */
public interface ConfirmListener {
    void onCancel();
    void onConfirm();
}
