/*
 * Receives the online flag each time NetworkReceiver notifies its registered listeners.
 */
package app.ui;

public interface ConnectivityListener {
    public void onConnectionChanged(boolean isOnline);
}
