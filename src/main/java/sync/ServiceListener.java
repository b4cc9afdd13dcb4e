package sync;

/**
 * Told by ServiceManager: the connection went up or down, device data was refreshed, and the
 * parent's profile is loaded (onReady).
 */
public interface ServiceListener {
    void onConnectionChanged(boolean connected);
    void onUpdate();
    void onReady();
}
