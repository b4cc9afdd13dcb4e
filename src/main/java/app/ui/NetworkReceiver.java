/*
 * A process-wide connectivity notifier kept entirely in static state. That state is a listener
 * list, the Context given to register, and either a default-network callback (Android N and later)
 * or an instance of this class registered for CONNECTIVITY_ACTION broadcasts on older releases.
 * register picks the mechanism. Each network event or broadcast calls notifyListeners, which reads
 * the active network once and passes the same flag to every listener. unregister releases
 * whichever mechanism is held. Every method except the constructor swallows exceptions.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

import java.util.Enumeration;
import java.util.Vector;

public class NetworkReceiver extends BroadcastReceiver {

    /**
     * Accessed only while synchronized on the list itself, in add, remove and notify.
     */
    private static Vector<ConnectivityListener> listeners;
    static {
        listeners = new Vector<ConnectivityListener>();
    }
    private static NetworkReceiver receiver = null;
    private static ConnectivityManager.NetworkCallback networkCallback = null;
    /**
     * Stored by register; addListener uses it to send the state again.
     */
    private static Context appContext = null;

    public NetworkReceiver() {
        super();
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        try {
            notifyListeners(context);
        }
        catch (Exception ex) {
        }
    }

    public static void addListener(ConnectivityListener listener) {
        try {
            synchronized(listeners) {
                // Adding a listener that is already present adds nothing, but it sends the current
                // state again to every listener, not just this one, once register has stored a
                // Context.
                if (!listeners.contains(listener)) {
                    listeners.addElement(listener);
                }
                else if (appContext != null) {
                    //already registered: notify the current state again
                    notifyListeners(appContext);
                }
            }
        }
        catch (Exception ex) {
        }
    }

    public static void notifyListeners(Context context) {
        try {
            // Read once before the loop so every listener receives the same value.
            boolean isOnline = isOnline(context);

            ConnectivityListener listener;
            // Callbacks run while the list lock is held. An exception from one listener ends the
            // loop, so the listeners after it are not called.
            synchronized(listeners) {
                Enumeration<ConnectivityListener> e = listeners.elements();
                while (e.hasMoreElements()) {
                    listener = e.nextElement();
                    listener.onConnectionChanged(isOnline);
                }
            }
        }
        catch (Exception ex) {
        }
    }

    public static boolean isOnline(Context context) {
        boolean result = false;
        try {
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            // False when there is no active network or it is not connected; any exception also
            // leaves false.
            result = netInfo != null && netInfo.isConnected();
        }
        catch (Exception ex) {
        }
        return result;
    }

    public static void removeListener(ConnectivityListener listener) {
        try {
            synchronized(listeners) {
                if (listeners.contains(listener)) {
                    listeners.removeElement(listener);
                }
            }
        }
        catch (Exception ex) {
        }
    }

    public static void register(final Context context) {
        try {
            NetworkReceiver.appContext = context;

            IntentFilter filter = new IntentFilter();
            // On N and later, a callback already held is unregistered before a new one is made, so
            // a second register replaces it. unregister also releases a pre-N receiver if one is
            // held.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (NetworkReceiver.networkCallback != null) {
                    unregister(context);
                }
                if (NetworkReceiver.networkCallback == null) {
                    NetworkReceiver.networkCallback = new ConnectivityManager.NetworkCallback() {
                        @Override
                        public void onAvailable(Network network) {
                            try {
                                // Both onAvailable and onLost read the active network again
                                // instead of trusting the event, so listeners get the state of the
                                // default network at that moment.
                                notifyListeners(context.getApplicationContext());
                            }
                            catch (Exception ex) {
                            }
                        }

                        @Override
                        public void onLost(Network network) {
                            try {
                                notifyListeners(context.getApplicationContext());
                            }
                            catch (Exception ex) {
                            }
                        }
                    };
                    ConnectivityManager manager = (ConnectivityManager)context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                    manager.registerDefaultNetworkCallback(networkCallback);
                }
            }
            else {
                // Before N, only the first call registers; later calls keep the existing receiver.
                if (receiver == null) {
                    receiver = new NetworkReceiver();
                    filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                    context.getApplicationContext().registerReceiver(receiver, filter);
                }
            }
        }
        catch (Exception ex) {
        }
    }

    /**
     * Each mechanism is released only if it is held, and its field is reset so that register can
     * set it up again.
     */
    public static void unregister(Context context) {
        try {
            if (NetworkReceiver.networkCallback != null) {
                ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                manager.unregisterNetworkCallback(NetworkReceiver.networkCallback);
                networkCallback = null;
            }
            if(receiver != null) {
                context.getApplicationContext().unregisterReceiver(receiver);
                receiver = null;
            }
        }
        catch (Exception ex) {
        }
    }
}
