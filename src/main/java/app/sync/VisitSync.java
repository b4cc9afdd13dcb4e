package app.sync;

import android.content.Context;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import app.common.SettingsStore;

/**
 * The child's "listen to me" window. Node: "li" (DatabasePaths.linksRef), one of the per-device keys
 * nothing else used ("co" is SyncManager's, "po" LocationTracker's, "cm" PlaceSync's); "li" is also
 * the prefix of the planner's listen-to-me slots (sc/&lt;S&gt;/li_&lt;d&gt;_&lt;HH&gt;).
 * li/&lt;S&gt;/ {in: start, fi: end (UTC yyyyMMddHHmmss), va: prompt code, 0 = none}. Each snapshot fills
 * SettingsStore's escuchainicio/escuchafin/escuchaval. One subscription at a time, as PlannerSync.
 */
public class VisitSync {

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
                SettingsStore settings = SettingsStore.getInstance(appContext);
                settings.setEscuchaInicio(snapshot.getKey(), SyncUtils.getString(snapshot, "in", ""));
                settings.setEscuchaFin(snapshot.getKey(), SyncUtils.getString(snapshot, "fi", ""));
                settings.setEscuchaVal(snapshot.getKey(), SyncUtils.getInt(snapshot, "va", 0));
            } catch (Exception ex) {
            }
            synchronized (listeners) {
                for (SyncListener l : new Vector<SyncListener>(listeners)) l.onUpdated();
            }
        }
    };

    /**
     * Subscribes to the window of SNumber (a different one replaces the old subscription). When the
     * subscription already exists, notifyIfReady sends onUpdated to the listener at once.
     */
    public static void start(Context context, String SNumber, boolean notifyIfReady, SyncListener listener) {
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
                    database = DatabasePaths.linksRef(SNumber);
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

    /**
     * Writes the window between onReady and onCompleted; on success publishes change notice 1
     * (listen-to-me activated) for a prompt, or 2 (deactivated) for code 0.
     */
    public static void saveRange(final String SNumber, String start, String end, final int code) {
        dispatch(0);
        Map<String, Object> updates = new HashMap<String, Object>();
        updates.put(DatabasePaths.linksPath(SNumber) + "in", start);
        updates.put(DatabasePaths.linksPath(SNumber) + "fi", end);
        updates.put(DatabasePaths.linksPath(SNumber) + "va", code);
        FirebaseDatabase.getInstance().getReference().updateChildren(updates)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void unused) {
                        NotificationSync.publishMessage(SNumber, code != 0 ? 1 : 2, AuthManager.getUserEmail(), "");
                        dispatch(1);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        dispatch(1);
                    }
                });
    }

    /** 0 sends onReady, 1 onCompleted. */
    private static void dispatch(int event) {
        synchronized (listeners) {
            for (SyncListener l : new Vector<SyncListener>(listeners)) {
                if (event == 0) l.onReady();
                else l.onCompleted();
            }
        }
    }
}
