/*
 * Mirrors one database node of alert flags into the local SettingsStore and writes changes back to
 * it. register attaches a single shared ValueEventListener to the node for the current path. Each
 * snapshot is copied into SettingsStore, and then every registered SyncListener gets onUpdated.
 * The two write methods send onReady first, push a multi-path update and end in onCompleted; after
 * a success they also publish a message through NotificationSync. All state is static: one
 * listener list, one reference and one path serve every caller, and unregister detaches the
 * reference once the list empties.
 */
package app.sync;

import android.content.Context;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import app.common.SettingsStore;

public class AlertSettingsSync {

    /**
     * Every broadcast goes to this list. register, unregister and the notify methods all lock on
     * it, so additions and removals never interleave with a broadcast.
     */
    private static Vector<SyncListener> listeners = new Vector<SyncListener>();
    /**
     * Reference currently observed, or null when nothing is attached. register creates it lazily,
     * and unregister or a change of path clears it.
     */
    private static DatabaseReference dbRef = null;
    /**
     * Path the reference was built for. It survives unregister, so a later register with the same
     * path simply reattaches to the same node.
     */
    private static String currentPath = "";
    private static Context appContext;

    /**
     * A single instance is shared by every registration, which is what lets removeEventListener
     * detach it from the old reference.
     */
    private static com.google.firebase.database.ValueEventListener listener = new com.google.firebase.database.ValueEventListener() {
        // When the server cancels the listener, every registered listener gets onCanceled. The
        // reference stays set, so register will not reattach until unregister clears it.
        @Override
        public void onCancelled(com.google.firebase.database.DatabaseError error) {
            try {
                onSyncCancelled();
            } catch (Exception e) {
            }
        }

        @Override
        public void onDataChange(DataSnapshot snapshot) {
            // The snapshot key becomes the settings key, so values land under the name of the
            // observed node. A missing node (null value) resets all nine flags to 1, the same
            // default used for each absent field in the other branch, so a deleted node and an
            // empty one read alike.
            try {
                String alertTime = snapshot.getKey();
                SettingsStore settings = SettingsStore.getInstance(appContext.getApplicationContext());

                if (snapshot.getValue() != null) {
                    int al = SyncUtils.getInt(snapshot, "al", 1);
                    int it = SyncUtils.getInt(snapshot, "it", 1);
                    int fe = SyncUtils.getInt(snapshot, "fe", 1);
                    int st = SyncUtils.getInt(snapshot, "st", 1);
                    int pl = SyncUtils.getInt(snapshot, "pl", 1);
                    int eb = SyncUtils.getInt(snapshot, "eb", 1);
                    int mp = SyncUtils.getInt(snapshot, "mp", 1);
                    int ca = SyncUtils.getInt(snapshot, "ca", 1);
                    int so = SyncUtils.getInt(snapshot, "so", 1);

                    settings.setModoTodo(alertTime, al);
                    // Index 2 has no field and is never written; these indices match those of
                    // suffixFor.
                    settings.setModoRecentlyInstalled(alertTime, 0, it);
                    settings.setModoRecentlyInstalled(alertTime, 1, fe);
                    settings.setModoRecentlyInstalled(alertTime, 3, st);
                    settings.setModoRecentlyInstalled(alertTime, 4, pl);
                    settings.setModoRecentlyInstalled(alertTime, 5, eb);
                    settings.setModoRecentlyInstalled(alertTime, 6, mp);
                    settings.setModoRecentlyInstalled(alertTime, 7, ca);
                    settings.setModoRecentlyInstalled(alertTime, 8, so);
                } else {
                    settings.setModoTodo(alertTime, 1);
                    settings.setModoRecentlyInstalled(alertTime, 0, 1);
                    settings.setModoRecentlyInstalled(alertTime, 1, 1);
                    settings.setModoRecentlyInstalled(alertTime, 3, 1);
                    settings.setModoRecentlyInstalled(alertTime, 4, 1);
                    settings.setModoRecentlyInstalled(alertTime, 5, 1);
                    settings.setModoRecentlyInstalled(alertTime, 6, 1);
                    settings.setModoRecentlyInstalled(alertTime, 7, 1);
                    settings.setModoRecentlyInstalled(alertTime, 8, 1);
                }

                // Both the normal path and the catch send onUpdated, so listeners hear back from
                // every snapshot even when copying fails partway.
                notifyReady();
            } catch (Exception e) {
                notifyReady();
            }
        }
    };

    static void onSyncCancelled() {
        dispatchCancelled();
    }

    static void onSyncLoaded(){
        notifyLoaded();
    }

    /**
     * Sends onReady to each listener before a write starts. The four notify methods differ only in
     * the callback they call, and an exception from one listener ends the loop for the listeners
     * after it.
     */
    private static void notifyLoading() {
        try {
            synchronized (listeners) {
                Enumeration<SyncListener> enu = listeners.elements();
                while (enu.hasMoreElements()) {
                    SyncListener listener = enu.nextElement();
                    listener.onReady();
                }
            }
        } catch (Exception exp) {
        }
    }

    private static void notifyReady() {
        try {
            synchronized (listeners) {
                Enumeration<SyncListener> enu = listeners.elements();
                while (enu.hasMoreElements()) {
                    SyncListener listener = (SyncListener) enu.nextElement();
                    listener.onUpdated();
                }
            }
        } catch (Exception exp) {
        }
    }

    private static void notifyLoaded() {
        try {
            synchronized (listeners) {
                Enumeration<SyncListener> enu = listeners.elements();
                while (enu.hasMoreElements()) {
                    SyncListener listener = (SyncListener) enu.nextElement();
                    listener.onCompleted();
                }
            }
        } catch (Exception exp) {
        }
    }

    private static void dispatchCancelled() {
        try {
            synchronized (listeners) {
                Enumeration<SyncListener> enu = listeners.elements();
                while (enu.hasMoreElements()) {
                    SyncListener listener = (SyncListener) enu.nextElement();
                    listener.onCanceled();
                }
            }
        } catch (Exception exp) {
        }
    }
    /**
     * A new path first detaches the old reference, and the shared reference is then rebuilt for
     * that path; listeners added for the old path stay in the list and receive the new path's
     * updates. A freshly attached reference delivers its first snapshot to all listeners by
     * itself, so callUpdated matters only when the reference already existed, and then only the
     * new listener gets onUpdated. Example: A registers for p, then B registers for p with
     * callUpdated true; B alone gets onUpdated at once.
     */
    public static void register(Context context, String path, boolean callUpdated, SyncListener syncListener) {
        try {
            SyncUtils.init(context);
            appContext = context.getApplicationContext();
            synchronized (listeners) {
                if (!currentPath.equals(path)) {
                    if (dbRef != null) {
                        // Turning keepSynced off before detaching stops the client from keeping
                        // the old node fresh once nothing listens to it.
                        dbRef.keepSynced(false);
                        dbRef.removeEventListener(listener);
                        dbRef = null;
                    }
                    currentPath = path;
                }
                if (!listeners.contains(syncListener)) {
                    listeners.addElement(syncListener);
                }
                if (dbRef == null) {
                    dbRef = DatabasePaths.moodsRef(currentPath);
                    dbRef.addValueEventListener(listener);
                    dbRef.keepSynced(true);
                } else if (callUpdated) {
                    syncListener.onUpdated();
                }
            }
        } catch (Exception exp) {
        }
    }

    /**
     * Maps an alert index to its field name. Index 2, and every index outside 0 to 8, yields an
     * empty string, which setAlertValue treats as having no field.
     */
    private static String suffixFor(int alertType) {

        switch (alertType) {
            case 0:
                return "it";
            case 1:
                return "fe";
            case 3:
                return "st";
            case 4:
                return "pl";
            case 5:
                return "eb";
            case 6:
                return "mp";
            case 7:
                return "ca";
            case 8:
                return "so";
        }
        return "";
    }
    // newState: 0 = off, 1 = on; other values write nothing
    public static void setAlertsEnabled(String key,int newState) {
        // All nine fields go in one updateChildren call, so they are applied together or not at
        // all. A success also publishes a state-3 message for the key through NotificationSync,
        // which notifies its own listener list, before onCompleted reaches this class's listeners.
        try {
            notifyLoading();
            Map<String, Object> updates = new HashMap<String, Object>();
            if (newState == 0) {
                updates.put(DatabasePaths.moodsPath(key) + "al", 0);
                updates.put(DatabasePaths.moodsPath(key) + "it", 0);
                updates.put(DatabasePaths.moodsPath(key) + "fe", 0);
                updates.put(DatabasePaths.moodsPath(key) + "st", 0);
                updates.put(DatabasePaths.moodsPath(key) + "pl", 0);
                updates.put(DatabasePaths.moodsPath(key) + "eb", 0);
                updates.put(DatabasePaths.moodsPath(key) + "mp", 0);
                updates.put(DatabasePaths.moodsPath(key) + "ca", 0);
                updates.put(DatabasePaths.moodsPath(key) + "so", 0);
            } else if (newState == 1) {
                updates.put(DatabasePaths.moodsPath(key) + "al", 1);
                updates.put(DatabasePaths.moodsPath(key) + "it", 1);
                updates.put(DatabasePaths.moodsPath(key) + "fe", 1);
                updates.put(DatabasePaths.moodsPath(key) + "st", 1);
                updates.put(DatabasePaths.moodsPath(key) + "pl", 1);
                updates.put(DatabasePaths.moodsPath(key) + "eb", 1);
                updates.put(DatabasePaths.moodsPath(key) + "mp", 1);
                updates.put(DatabasePaths.moodsPath(key) + "ca", 1);
                updates.put(DatabasePaths.moodsPath(key) + "so", 1);
            }

            // Any other newState leaves the map empty. onCompleted is then sent at once to pair
            // with the onReady already sent.
            if (updates.size() > 0) {
                // Success and failure both end in onCompleted, as does the catch below, so each
                // onReady sent by this call is matched.
                FirebaseDatabase.getInstance()
                        .getReference()
                        .updateChildren(updates)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void unused) {
                                NotificationSync.publishMessage(key, 3, AuthManager.getUserEmail(), "");
                                onSyncLoaded();
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                onSyncLoaded();
                            }
                        });
            } else {
                notifyLoaded();
            }
        } catch (Exception e) {
            notifyLoaded();
        }
    }

    // newState: 0 = off, 1 = on; other values leave "al" unchanged
    // alert path: 0 = it, 1 = fe, 3 = st, 4 = pl, 5 = eb, 6 = mp, 7 = ca, 8 = so
    public static void setAlertValue(String key, int newState, int alert, int value) {
        // Builds at most two entries. Example: newState 1, alert 4, value 0 writes al = 1 and pl =
        // 0; newState 5 with alert 2 writes nothing, and onCompleted follows at once. value is
        // stored as given, with no range check.
        try {
            notifyLoading();
            Map<String, Object> updates = new HashMap<String, Object>();
            if (newState == 0)
                updates.put(DatabasePaths.moodsPath(key) + "al", 0);
            else if (newState == 1)
                updates.put(DatabasePaths.moodsPath(key) + "al", 1);

            // An index with no field still lets the "al" entry, if any, be written on its own.
            String subPath = suffixFor(alert);
            if (!subPath.equals("")) {
                updates.put(DatabasePaths.moodsPath(key) + subPath, value);
            }

            if (updates.size() > 0) {
                FirebaseDatabase.getInstance()
                        .getReference()
                        .updateChildren(updates)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void unused) {
                                NotificationSync.publishMessage(key, 3, AuthManager.getUserEmail(), "");
                                onSyncLoaded();
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                onSyncLoaded();
                            }
                        });
            } else {
                // Nothing to write, so onCompleted is sent here to pair with the onReady sent
                // above.
                notifyLoaded();
            }
        } catch (Exception ex) {
            notifyLoaded();
        }
    }

    /**
     * Removing the last listener detaches and clears the reference, so the next register attaches
     * afresh and gets a new first snapshot; currentPath is kept. Removing a listener that is not
     * in the list changes nothing.
     */
    public static void unregister(SyncListener syncListener){
        try {
            synchronized (listeners) {
                listeners.remove(syncListener);
                if (listeners.size() == 0) {
                    if (dbRef != null) {
                        dbRef.keepSynced(false);
                        dbRef.removeEventListener(listener);
                        dbRef = null;
                    }
                }
            }
        } catch (Exception exp) {
        }
    }
}
