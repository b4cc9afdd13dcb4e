/*
 * Keeps the local ChatDatabase in step with other users' records in the Realtime Database and
 * tells registered DataListeners when it has changed. watchUser attaches one shared
 * ValueEventListener to each user's reference and keeps it synced, while updateWatched reconciles
 * the watched set against a list of emails; the signed-in user's own email is never watched. Each
 * snapshot is copied field by field into ChatDatabase, then every listener gets onDataChanged, and
 * a cancelled listen is forwarded as onCanceled. All state is static, and appContext must be set
 * through watchUser or addListener before the first snapshot arrives.
 */
package app.chat;

import android.content.Context;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import app.sync.AuthManager;
import app.sync.SyncUtils;
import app.data.ChatDatabase;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

public class DatabaseWatcher {
    private static Context appContext = null;
    /**
     * Registered listeners; add, remove and notification all synchronize on this Vector, and
     * addListener keeps it free of duplicates.
     */
    private static Vector<DataListener> listeners = new Vector<DataListener>();
    /**
     * Watched references keyed by user email; presence here is what stops a second listener from
     * being attached to the same user.
     */
    private static HashMap<String, DatabaseReference> watchedRefs = new HashMap<String, DatabaseReference>();
    /**
     * One instance serves every watched reference, so the snapshot's own key, not a captured
     * variable, identifies which user changed.
     */
    private static ValueEventListener valueListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            try {
                ChatDatabase datastore = ChatDatabase.getInstance(appContext);
                String userKey = snapshot.getKey();
                long ts = 0;
                Object value = snapshot.getValue();
                boolean connected = false;
                // A null value means the user node is absent or was deleted; the record is then
                // blanked to an empty name, icon key 0, disconnected and online time 0.
                if (value != null) {
                    // Each field falls back to its default when missing, so a node without cs is
                    // stored as disconnected.
                    String name = SyncUtils.getString(snapshot, "na", "");
                    int iconKey = SyncUtils.getInt(snapshot, "ki", 0);
                    connected = SyncUtils.getBoolean(snapshot, "cs", false);
                    ts = SyncUtils.getLong(snapshot, "on", 0);
                    datastore.setName(userKey, name);
                    datastore.setIconKey(userKey, iconKey);
                } else {
                    datastore.setName(userKey, "");
                    datastore.setIconKey(userKey, 0);
                }
                datastore.setConnected(userKey, connected);
                datastore.setOnlineTime(userKey, ts);
                notifyDataChanged();
            } catch (Exception ee) {
                // Listeners are still notified when reading or storing fails partway through.
                notifyDataChanged();
            }
        }

        @Override
        public void onCancelled(DatabaseError error) {
            try {
                handleCancel();
            } catch (Exception e) {

            }
        }
    };

    static void handleCancel() {
        notifyCancelled();
    }

    private static void notifyDataChanged() {
        try {
            // Listeners run while the Vector lock is held; an exception from one is caught outside
            // the loop, so the remaining listeners are skipped for that event.
            synchronized (listeners) {
                Enumeration<DataListener> e = listeners.elements();
                while (e.hasMoreElements()) {
                    DataListener listener = e.nextElement();
                    listener.onDataChanged();
                }
            }
        } catch (Exception e) {

        }
    }

    private static void notifyCancelled() {
        try {
            synchronized (listeners) {
                Enumeration<DataListener> e = listeners.elements();
                while (e.hasMoreElements()) {
                    DataListener listener = e.nextElement();
                    listener.onCanceled();
                }
            }
        } catch (Exception e) {

        }
    }

    public static void watchUser(Context context, String userKey) {
        try {
            SyncUtils.init(context);
            appContext = context.getApplicationContext();
            // Skips the signed-in user and any email already watched, so repeated calls add at
            // most one listener per user.
            if (!userKey.equals(AuthManager.getUserEmail()) && watchedRefs.containsKey(userKey) == false) {
                DatabaseReference ref = DatabasePaths.getUserRef(userKey);
                ref.addValueEventListener(valueListener);
                // Keeps the node cached locally while it is watched; unwatch turns this off again.
                ref.keepSynced(true);
                watchedRefs.put(userKey, ref);
            }
        } catch (Exception e) {

        }
    }

    public static void updateWatched(Context context, ArrayList<String> loginEmails) {
        // Stale keys are collected first and removed afterwards, because unwatch removes from
        // watchedRefs and doing that inside the entry-set loop would break the iteration.
        ArrayList<String> removeKeys = new ArrayList<String>();
        for (Map.Entry<String, DatabaseReference> e : watchedRefs.entrySet()) {
            String email = e.getKey();
            // Example: watching a and b with loginEmails [b, c] unwatches a, keeps b and starts
            // watching c.
            if (loginEmails.indexOf(email) < 0) {
                removeKeys.add(email);
            }
        }
        for (String email : removeKeys) {
            unwatch(email);
        }
        for (String email : loginEmails) {
            if (!email.equals(AuthManager.getUserEmail()) && watchedRefs.containsKey(email) == false) {
                watchUser(context, email);
            }
        }
    }

    public static void addListener(Context context, DataListener listener) {
        try {
            SyncUtils.init(context);
            appContext = context.getApplicationContext();
            synchronized (listeners) {
                if (!listeners.contains(listener)) {
                    listeners.addElement(listener);
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Detaches the shared listener, stops syncing and drops the entry; an email that is not
     * watched is ignored.
     */
    public static void unwatch(String userKey) {
        try {
            if (watchedRefs.containsKey(userKey)) {
                DatabaseReference ref = watchedRefs.get(userKey);
                ref.keepSynced(false);
                ref.removeEventListener(valueListener);
                watchedRefs.remove(userKey);
            }
        } catch (Exception e) {

        }
    }

    public static void removeListener(DataListener listener) {
        try {
            synchronized (listeners) {
                listeners.remove(listener);
            }
        } catch (Exception e) {
        }
    }
}
