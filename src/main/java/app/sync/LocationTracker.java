package app.sync;

import android.content.Context;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.pelrelio.parent.geo.GeoItem;

import java.util.Enumeration;
import java.util.Vector;

import geo.ui.GeoItemStore;

/**
 * The child's location history. Node: "po" (positions; DatabasePaths.postsRef, one of the per-device
 * keys nothing else used). The child's phone writes one entry per place it stayed at:
 * po/&lt;S&gt;/&lt;yyyyMMddHHmmss UTC of arrival&gt;/ {la: latitude, lo: longitude, ra: accuracy in metres,
 * ls: yyyyMMddHHmmss UTC last seen there}. Each snapshot rebuilds GeoItemStore (geoarray&lt;S&gt;), which
 * drops what is older than 7 days when it is read. One subscription at a time, as HistorySync.
 */
public class LocationTracker {

    private static Vector<SyncListener> listeners = new Vector<SyncListener>();

    private static DatabaseReference database = null;

    private static String currentPath = "";

    private static Context appContext;

    private static ValueEventListener valueListener = new ValueEventListener() {

        @Override
        public void onCancelled(DatabaseError error) {
            synchronized (listeners) {
                for (SyncListener l : new Vector<SyncListener>(listeners)) l.onCanceled();
            }
        }

        @Override
        public void onDataChange(DataSnapshot snapshot) {
            try {
                GeoItemStore store = new GeoItemStore(appContext, snapshot.getKey(), false);
                for (DataSnapshot entry : snapshot.getChildren()) {
                    store.add(new GeoItem(entry.getKey(), "", SyncUtils.getDouble(entry, "la", 0), SyncUtils.getDouble(entry, "lo", 0),
                            "0", SyncUtils.getString(entry, "ls", ""), SyncUtils.getDouble(entry, "ra", 0), 0));
                }
                store.save(appContext, snapshot.getKey());
            } catch (Exception ex) {
            }
            synchronized (listeners) {
                Enumeration<SyncListener> e = listeners.elements();
                while (e.hasMoreElements()) e.nextElement().onUpdated();
            }
        }
    };

    /**
     * Subscribes to the history of SNumber (a different one replaces the old subscription). When the
     * subscription already exists, notifyIfReady sends onUpdated to the listener at once.
     */
    public static void startDaily(Context context, String SNumber, boolean notifyIfReady, SyncListener listener) {
        try {
            SyncUtils.init(context);
            appContext = context.getApplicationContext();
            synchronized (listeners) {
                if (!currentPath.equals(SNumber)) {
                    if (database != null) {
                        database.keepSynced(false);
                        database.removeEventListener(valueListener);
                        database = null;
                    }
                    currentPath = SNumber;
                }
                if (!listeners.contains(listener)) {
                    listeners.addElement(listener);
                }
                if (database == null) {
                    database = DatabasePaths.postsRef(SNumber);
                    database.addValueEventListener(valueListener);
                    database.keepSynced(true);
                } else if (notifyIfReady) {
                    listener.onUpdated();
                }
            }
        } catch (Exception ex) {
        }
    }

    /** The last listener to leave ends the subscription. */
    public static void stop(SyncListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
            if (listeners.size() == 0 && database != null) {
                database.keepSynced(false);
                database.removeEventListener(valueListener);
                database = null;
                currentPath = "";
            }
        }
    }

    /** Deletes the child's location history on the database. */
    public static void clear(String SNumber) {
        DatabasePaths.postsRef(SNumber).removeValue();
    }
}
