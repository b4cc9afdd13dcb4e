package app.sync;

import android.content.Context;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import app.calls.CallLogStore;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Holds at most one shared subscription, to the call-history path, and fans its results out to the
 * registered SyncListeners. All state is static.
 */
public class HistorySync {


    // * ************************  MIEMBROS ***************************** *

    private static Vector<SyncListener> listeners = new Vector<SyncListener>();

    private static DatabaseReference database = null;

    /**
     * Path of the active subscription, or "" when there is none.
     */
    private static String currentPath = "";

    private static Context appContext;


    // * ************************  METODOS ***************************** *

    static void cancelFromListener() {
        HistorySync.notifyCancelled();
    }


    /**
     * Collects every time key under chatsPath(historyId), mapped to null, into a single update
     * call. Empty timeKeys gives an empty map.
     */
    public static void removeEntries(String historyId, ArrayList<String> timeKeys) {

        Map<String, Object> updateMap = new HashMap<String, Object>();
        for (String tk : timeKeys) {
            updateMap.put(DatabasePaths.chatsPath(historyId) + tk, null);
        }
        FirebaseDatabase.getInstance().getReference().updateChildren(updateMap);

    }


    private static void notifyUpdated() {
        try {
            // Listeners run while the lock is held. An exception from one stops delivery to the
            // ones after it.
            synchronized (HistorySync.listeners) {
                Enumeration<SyncListener> listeners = HistorySync.listeners.elements();
                while (listeners.hasMoreElements()) {
                    listeners.nextElement().onUpdated();
                }
            }
        }
        catch(Exception ex) {
        }
    }

    private static void notifyCancelled() {
        try {
            synchronized (HistorySync.listeners) {
                Enumeration<SyncListener> listeners = HistorySync.listeners.elements();
                while(listeners.hasMoreElements()) {
                    listeners.nextElement().onCanceled();
                }
            }
        }
        catch(Exception ex) {
        }
    }

    private static com.google.firebase.database.ValueEventListener valueListener = new com.google.firebase.database.ValueEventListener() {

        @Override
        public void onCancelled(com.google.firebase.database.DatabaseError error) {
            try {
                HistorySync.cancelFromListener();
            }
            catch(Exception ex) {
            }
        }

        @Override
        public void onDataChange(DataSnapshot snapshot) {
            // Each snapshot rebuilds the local call log from scratch. It is cleared first, entries
            // from the last 7 days are added, and older keys are collected for deletion.
            try {
                ArrayList<String> oldRecords = new ArrayList<String>();
                //Se obtiene el ID del historial
                String historyId = snapshot.getKey();
                //Se crea el historial del teléfono y se limpia
                CallLogStore logStore = new CallLogStore(appContext, historyId);
                logStore.clear();

                //Se recorre el historial de llamadas
                if (snapshot.hasChildren()) {
                    //Se averigua la fecha primera a almacenar
                    String dateLimit = CallLogStore.dateStringDaysAgo(7);
                    for (DataSnapshot entry : snapshot.getChildren()) {
                        String date = entry.getKey().replace("\"", "");

                        // Keys are compared as text with quotes removed. A 14-digit yyyyMMddHHmmss
                        // key sorts in time order, which only matches the limit if
                        // dateStringDaysAgo uses the same layout.
                        if (date.compareTo(dateLimit) < 0) {
                            oldRecords.add(date);
                        }
                        else {
                            DateFormat dateKeyFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                            // Keys are read as UTC, while the date and time strings below use the
                            // default time zone.
                            dateKeyFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                            Date timeDate = new Date();
                            try {
                                // An unparseable key leaves timeDate as the current time.
                                timeDate = dateKeyFormat.parse(date);
                            } catch (ParseException ignored) {
                            }
                            String actualDate = new SimpleDateFormat("dd-MM-yyyy").format(timeDate);
                            String actualTime = new SimpleDateFormat("HH:mm:ss").format(timeDate);
                            String name = SyncUtils.getString(entry, "na", "");
                            String number = SyncUtils.getString(entry, "nu", "");
                            int type = SyncUtils.getInt(entry, "k", 0);
                            long duration = SyncUtils.getLong(entry, "du", 0L);

                            logStore.addCall(name, number, actualDate, actualTime, type, String.valueOf(duration));
                        }
                    }
                }

                //Se eliminan las entradas antiguas
                if (oldRecords.size() > 0) {
                    // Old keys are deleted remotely only after the loop. With none to delete, no
                    // call is made.
                    HistorySync.removeEntries(historyId, oldRecords);
                }
                //Se guarda el registro de llamadas
                logStore.save(appContext, historyId);

                //Se notifica a los listeners
                HistorySync.notifyUpdated();
            }
            catch(Exception ex) {
                // Listeners are told of an update even when processing fails.
                HistorySync.notifyUpdated();
            }
        }

    };


    /**
     * A different path drops the old subscription before switching. The same listener is never
     * added twice. requestImmediateUpdate is only honoured when a subscription already exists.
     */
    public static void addListener(Context context, String path, boolean requestImmediateUpdate, SyncListener listener) {
        try {
            SyncUtils.init(context);

            appContext = context.getApplicationContext();
            synchronized (HistorySync.listeners) {
                if (!HistorySync.currentPath.equals(path)) {
                    if (HistorySync.database != null) {
                        HistorySync.database.keepSynced(false);
                        HistorySync.database.removeEventListener(HistorySync.valueListener);
                        HistorySync.database = null;
                    }
                    HistorySync.currentPath = path;
                }

                if (!HistorySync.listeners.contains(listener)) {
                    HistorySync.listeners.addElement(listener);
                }

                if (HistorySync.database == null) {
                    database = DatabasePaths.chatsRef(path);
                    HistorySync.database.addValueEventListener(HistorySync.valueListener);
                    HistorySync.database.keepSynced(true);
                }
                else if (requestImmediateUpdate) {
                    listener.onUpdated();
                }
            }
        }
        catch(Exception ex) {
        }
    }

    public static void resetSync(String historyId) {

        DatabasePaths.chatsRef(historyId).removeValue();

    }

    /**
     * When the last listener leaves, the subscription is detached and the path reset, so the next
     * addListener subscribes again.
     */
    public static void removeListener(SyncListener listener) {
        try {
            synchronized (HistorySync.listeners) {
                HistorySync.listeners.remove(listener);

                if (HistorySync.listeners.size() == 0) {
                    if (HistorySync.database != null) {
                        HistorySync.database.keepSynced(false);
                        HistorySync.database.removeEventListener(HistorySync.valueListener);
                        HistorySync.database = null;
                        HistorySync.currentPath = "";
                    }
                }
            }
        }
        catch(Exception ex) {
        }
    }

}
