/*
 * Keeps a per-phone weekly planner node from the Firebase Realtime Database mirrored in
 * SettingsStore, and pushes local planner data back to it. It follows the same static
 * register/unregister pattern as the contact sync: one shared listener list, one attached
 * reference and one current phone path. Incoming snapshots are flattened into "key@@@@value"
 * strings plus a delimiter value and stored. When the store reports a nonzero state and the remote
 * copy has no delimiter entry, the local PlannerGrid is read and written up. Writes and deletes go
 * through root-level multi-path updateChildren calls, wrapped in onReady and onCompleted
 * notifications.
 */
package app.sync;

import android.content.Context;

import com.pelrelio.parent.planner.PlannerGrid;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import app.common.SettingsStore;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class PlannerSync {

    private static Vector<SyncListener> listeners = new Vector<>();
    private static com.google.firebase.database.DatabaseReference dbRef = null;
    private static String currentPath = "";
    private static Context appContext;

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
                    // Same attach rules as the contact sync, but pointed at the schedule node for
                    // the phone.
                    dbRef = DatabasePaths.scheduleRef(currentPath);
                    dbRef.addValueEventListener(valueListener);
                    dbRef.keepSynced(true);
                } else if (notifyIfReady) {
                    listener.onUpdated();
                }
            }
        } catch (Exception ignored) {}
    }

    public static void unregister(SyncListener listener) {
        try {
            synchronized (listeners) {
                listeners.remove(listener);
                if (listeners.size() == 0 && dbRef != null) {
                    dbRef.keepSynced(false);
                    dbRef.removeEventListener(valueListener);
                    dbRef = null;
                    // Clearing the path means the next register always counts as a phone change,
                    // even for the same phone.
                    currentPath = "";
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Day is unpadded and hour is zero-padded to two digits, e.g. slotKey(3, 7) gives "ap_3_07";
     * the other key helpers differ only in prefix.
     */
    public static String slotKey(int dow, int hour) {
        return "ap_" + String.format("%d", dow) + "_" + String.format("%02d", hour);
    }

    public static String lineItemKey(int dow, int hour) {
        return "li_" + String.format("%d", dow) + "_" + String.format("%02d", hour);
    }

    public static String mealKey(int dow, int hour) {
        return "mu_" + String.format("%d", dow) + "_" + String.format("%02d", hour);
    }

    public static String delimiterKey() {
        return "delimiter";
    }

    // Writes the locally stored weekly grid (7 days x 24 hours) back to the database.
    private static void uploadSlots(String selectedPhone) {
        try {
            PlannerGrid grid = new PlannerGrid(appContext, selectedPhone);

            boolean hasPackages = false;
            Map<String, Object> po = new HashMap<>();

            for (int dow = 0; dow < 7; dow++) {
                for (int hour = 0; hour < 24; hour++) {
                    ArrayList<String> apps = grid.getAppPackages(dow, hour);
                    String pkgs = "";
                    for (String pkg : apps) {
                        if (pkgs.equals("")) pkgs = pkg; else pkgs = pkgs + "@" + pkg;
                    }
                    String fbPath = slotKey(dow, hour);
                    if (!pkgs.equals("")) {
                        hasPackages = true;
                        po.put(DatabasePaths.schedulePath(selectedPhone) + fbPath, pkgs);
                    }
                }
            }

            if (hasPackages) {
                String delimPath = delimiterKey();
                po.put(DatabasePaths.schedulePath(selectedPhone) + delimPath, "@");
            }

            // po is non-empty exactly when hasPackages is true; the callback is deliberately inert
            // because notifications already come from pushValues.
            if (po.size() > 0) {
                pushValues(selectedPhone, po, new TaskCallback() {
                    @Override
                    public void onSuccess() {}
                    @Override
                    public void onFailure() {}
                });
            }
        } catch (Exception ignored) {}
    }

    /**
     * Updates at the database root, so every map key must be a full path (schedulePath + key);
     * path is used only for the published message. callback may be null.
     */
    public static void pushValues(String path, Map<String, Object> values, TaskCallback callback) {
        try {
            notifyStartingAll();
            com.google.firebase.database.FirebaseDatabase.getInstance().getReference().updateChildren(values)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        NotificationSync.publishMessage(path,
                            8,
                            AuthManager.getUserEmail(), "");
                        // Listeners get onCompleted before the caller's callback runs.
                        notifyFailed();
                        if (callback != null) callback.onSuccess();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        notifyFailed();
                        if (callback != null) callback.onFailure();
                    }
                });
        } catch (Exception ignored) {
            notifyFailedAll();
            if (callback != null) callback.onFailure();
        }
    }

    /**
     * Putting null for a path in updateChildren deletes that child, so every key in fbPaths is
     * removed in one request. Keys are relative to the phone's schedule node. Unlike pushValues,
     * callback must be non-null, since it is called unchecked.
     */
    public static void deleteKeys(String path, ArrayList<String> fbPaths, TaskCallback callback) {
        try {
            notifyStartingAll();
            Map<String, Object> updates = new HashMap<>();
            for (String fbPath : fbPaths) {
                updates.put(DatabasePaths.schedulePath(path) + fbPath, null);
            }
            com.google.firebase.database.FirebaseDatabase.getInstance().getReference().updateChildren(updates)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        NotificationSync.publishMessage(path,
                            8,
                            AuthManager.getUserEmail(), "");
                        notifyFailed();
                        callback.onSuccess();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        notifyFailed();
                        callback.onFailure();
                    }
                });
        } catch (Exception ignored) {
            notifyFailedAll();
            callback.onFailure();
        }
    }

    // Stores the received schedule entries; re-uploads the local grid when the remote copy has no delimiter.
    private static com.google.firebase.database.ValueEventListener valueListener = new com.google.firebase.database.ValueEventListener() {
        @Override
        public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {
            try {
                SettingsStore store = SettingsStore.getInstance(appContext);
                String selectedPhone = snapshot.getKey();
                // Read before the store is updated below, so the check uses the state from before
                // this snapshot.
                int wasPreviouslySet = store.getPlannerForGenioraState(selectedPhone);

                // "_" stands for "no delimiter entry": it stays unless a non-empty delimiter child
                // is present.
                String delimiter = "_";
                ArrayList<String> packages = new ArrayList<>();

                if (snapshot.getValue() != null) {
                    Iterable<com.google.firebase.database.DataSnapshot> it = snapshot.getChildren();
                    for (com.google.firebase.database.DataSnapshot child : it) {
                        String key = child.getKey();
                        try {
                            String data = SyncUtils.getString(child, "");
                            // Children whose value reads as empty are dropped entirely, both as
                            // delimiter and as package entries.
                            if (!data.equals("")) {
                                if (key.equals(PlannerSync.delimiterKey())) {
                                    delimiter = data.trim();
                                } else {
                                    // Key and value are joined with "@@@@", e.g. "ap_1_09@@@@x@y",
                                    // so the store can split them again.
                                    packages.add(key + "@@@@" + data);
                                }
                            }
                        } catch (Exception ignored) {}
                    }
                }
                // Runs even when the node is missing, so the stored delimiter becomes "_" and the
                // package list is replaced by an empty one.
                store.setPlannerForGenioraDelimiter(selectedPhone, delimiter);
                store.updatePlannerForGeniora(selectedPhone, packages);

                if (wasPreviouslySet != 0 && delimiter.equals("_")) {
                    uploadSlots(selectedPhone);
                }

                notifyUpdated();
            } catch (Exception ignored) {
                // Listeners get onUpdated even if parsing or storing failed partway.
                notifyUpdated();
            }
        }

        @Override
        public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
            try { notifyCanceled(); } catch (Exception ignored) {}
        }
    };

    private static void notifyStartingAll() {
        try {
            synchronized (listeners) {
                for (Enumeration<SyncListener> e = listeners.elements(); e.hasMoreElements();) {
                    e.nextElement().onReady();
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Package-visible so other sync code in the package can trigger onUpdated on every listener.
     */
    static void notifyUpdated() {
        notifyUpdatedAll();
    }

    private static void notifyUpdatedAll() {
        try {
            synchronized (listeners) {
                for (Enumeration<SyncListener> e = listeners.elements(); e.hasMoreElements();) {
                    e.nextElement().onUpdated();
                }
            }
        } catch (Exception ignored) {}
    }

    static void notifyFailed() {
        notifyFailedAll();
    }

    /**
     * Sends onCompleted to each listener under the lock; it is reached through notifyFailed after
     * both successful and failed writes.
     */
    private static void notifyFailedAll() {
        try {
            synchronized (listeners) {
                for (Enumeration<SyncListener> e = listeners.elements(); e.hasMoreElements();) {
                    e.nextElement().onCompleted();
                }
            }
        } catch (Exception ignored) {}
    }

    static void notifyCanceled() {
        notifyCanceledAll();
    }

    private static void notifyCanceledAll() {
        try {
            synchronized (listeners) {
                for (Enumeration<SyncListener> e = listeners.elements(); e.hasMoreElements();) {
                    e.nextElement().onCanceled();
                }
            }
        } catch (Exception ignored) {}
    }
}
