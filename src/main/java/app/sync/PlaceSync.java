package app.sync;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.pelrelio.parent.geo.PlaceItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import app.common.SettingsStore;
import geo.ui.PlaceItemStore;

/**
 * The child's compass: its target places and its on/off switch. Node: "cm" (compass;
 * DatabasePaths.commentsRef, one of the per-device keys nothing else used):
 * cm/&lt;S&gt;/ac: 1 on, 0 off; cm/&lt;S&gt;/si/&lt;place name&gt;/ {la, lo, ac: 1 for the active target}.
 * Each snapshot rebuilds PlaceItemStore (arraygestsitios&lt;S&gt;) and the compass flag; writes publish
 * change notice 11 (brujula). One subscription at a time, as PlannerSync.
 */
public class PlaceSync {

    private static Vector<SyncListener> listeners = new Vector<>();
    private static DatabaseReference dbRef = null;
    private static String currentPath = "";
    private static Context appContext;

    private static ValueEventListener valueListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            try {
                String phone = snapshot.getKey();
                PlaceItemStore store = new PlaceItemStore(appContext, phone);
                store.clear();
                for (DataSnapshot place : snapshot.child("si").getChildren()) {
                    store.addIfAbsent(new PlaceItem(place.getKey(), SyncUtils.getDouble(place, "la", 0),
                            SyncUtils.getDouble(place, "lo", 0), 0, SyncUtils.getInt(place, "ac", 0) == 1));
                }
                store.save(appContext, phone);
                SettingsStore.getInstance(appContext).setCompassActivado(phone, SyncUtils.getInt(snapshot, "ac", 0) == 1);
            } catch (Exception ignored) {
            }
            for (SyncListener l : new Vector<>(listeners)) l.onUpdated();
        }

        @Override
        public void onCancelled(DatabaseError error) {
            for (SyncListener l : new Vector<>(listeners)) l.onCanceled();
        }
    };

    public static void register(Context c, String selectedPhone, boolean notifyIfReady, SyncListener listener) {
        try {
            SyncUtils.init(c);
            appContext = c.getApplicationContext();
            synchronized (listeners) {
                if (!currentPath.equals(selectedPhone)) {
                    if (dbRef != null) {
                        dbRef.keepSynced(false);
                        dbRef.removeEventListener(valueListener);
                        dbRef = null;
                    }
                    currentPath = selectedPhone;
                }
                if (!listeners.contains(listener)) {
                    listeners.addElement(listener);
                }
                if (dbRef == null) {
                    dbRef = DatabasePaths.commentsRef(currentPath);
                    dbRef.addValueEventListener(valueListener);
                    dbRef.keepSynced(true);
                } else if (notifyIfReady) {
                    listener.onUpdated();
                }
            }
        } catch (Exception ignored) {}
    }

    public static void unregister(SyncListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
            if (listeners.size() == 0 && dbRef != null) {
                dbRef.keepSynced(false);
                dbRef.removeEventListener(valueListener);
                dbRef = null;
                currentPath = "";
            }
        }
    }

    /** Writes the places (by name) and deletes the removed ones, in one update. */
    public static void savePlaces(String SNumber, ArrayList<PlaceItem> places, ArrayList<PlaceItem> removed) {
        Map<String, Object> updates = new HashMap<>();
        String path = DatabasePaths.commentsPath(SNumber) + "si/";
        for (PlaceItem p : removed) updates.put(path + p.getName(), null);
        for (PlaceItem p : places) {
            updates.put(path + p.getName() + "/la", p.getLatitude());
            updates.put(path + p.getName() + "/lo", p.getLongitude());
            updates.put(path + p.getName() + "/ac", p.isActive() ? 1 : 0);
        }
        write(SNumber, updates);
    }

    /** Turns the child's compass on (1) or off (0). */
    public static void setAccuracy(String SNumber, int onOff) {
        Map<String, Object> updates = new HashMap<>();
        updates.put(DatabasePaths.commentsPath(SNumber) + "ac", onOff);
        write(SNumber, updates);
    }

    private static void write(final String SNumber, Map<String, Object> updates) {
        for (SyncListener l : new Vector<>(listeners)) l.onReady();
        FirebaseDatabase.getInstance().getReference().updateChildren(updates).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) NotificationSync.publishMessage(SNumber, 11, AuthManager.getCurrentId(), "");
                for (SyncListener l : new Vector<>(listeners)) l.onCompleted();
            }
        });
    }
}
