/*
 * Keeps a local NotificationCache in step with per-key message lists in the database, and posts
 * new messages to those lists. ensureSubscribed and updateSubscriptions attach one shared
 * ValueEventListener to each key's list and track the references in pathRefs. Every snapshot
 * rebuilds that key's cache, deletes expired entries on the server and sends onUpdated to all
 * registered SyncListeners. publishMessage sends onReady, writes one new entry and ends in
 * onCompleted. Registration and subscriptions are separate: register and unregister never touch
 * pathRefs.
 */
package app.sync;

import android.content.Context;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class NotificationSync {

    private static Vector<SyncListener> listeners = new Vector<SyncListener>();
    /**
     * One observed reference per key, all sharing the same listener, which tells keys apart by the
     * snapshot key. Unlike the listener list, this map is read and changed without a lock.
     */
    private static HashMap<String, DatabaseReference> pathRefs = new HashMap<String, DatabaseReference>();
    private static Context appContext;

    private static com.google.firebase.database.ValueEventListener listener = new com.google.firebase.database.ValueEventListener() {
        @Override
        public void onCancelled(com.google.firebase.database.DatabaseError error) {
            try {
                onSyncCancelled();
            } catch (Exception e) {
            }
        }

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // The cache is cleared and refilled from the whole snapshot, so it reflects only the
            // latest one. Expired entries are then deleted on the server, and that deletion brings
            // another snapshot without them.
            try{
                ArrayList<String> expires = new ArrayList<String>();
                String key = dataSnapshot.getKey();
                NotificationCache cache = new NotificationCache(appContext, key);
                cache.clear();
                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    // In entries written by publishMessage, the child key is the push key, and it
                    // is passed to the cache as the user argument.
                    String user = child.getKey();
                    // Missing fields fall back to 0 or empty; a time of 0 is checked by isExpired
                    // like any other value.
                    long dateTime = SyncUtils.getLong(child, "ti", 0L);
                    int action = SyncUtils.getInt(child, "ac", 0);
                    String photoUrl = SyncUtils.getString(child, "pu", "");
                    String message = SyncUtils.getString(child, "ms", "");
                    if (!NotificationCache.isExpired(dateTime))
                        cache.add(photoUrl, dateTime, action, message, user);
                    else
                        expires.add(user);
                }
                if (expires.size() > 0)
                    clearEntries(key, expires);
                onSyncComplete();
            }catch(Exception ex){
                onSyncComplete();
            }
        }
    };

    static void onSyncComplete(){
        notifyReady();
    }

    static void onSyncCancelled(){
        dispatchCancelled();
    }

    static void onSyncLoaded(){
        notifyLoaded();
    }

    /**
     * The entry goes under a fresh push key, so each call adds an entry and never overwrites one.
     * ti is set to ServerValue.TIMESTAMP, which the server replaces with its own time in
     * milliseconds, so expiry in onDataChange is judged against server time. The user argument is
     * stored in pu, the field that onDataChange reads back as photoUrl.
     */
    public static void publishMessage(String key, int state, String user, String message) {
        try {
            notifyLoading();
            final DatabaseReference db = FirebaseDatabase.getInstance().getReference();
            String senderKey = db.push().getKey();
            String path = DatabasePaths.notesPath(key) + senderKey;
            Map<String, Object> updates = new HashMap<String, Object>();
            updates.put(path + "/ti", com.google.firebase.database.ServerValue.TIMESTAMP);
            updates.put(path + "/ac", state);
            updates.put(path + "/pu", user);
            updates.put(path + "/ms", message);

            db.updateChildren(updates)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void unused) {
                            onSyncLoaded();
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            onSyncLoaded();
                        }
                    });
        } catch (Exception ex) {
            notifyLoaded();
        }
    }

    /**
     * Writing null for each key in one updateChildren call deletes them all together. No
     * completion listener is attached, so a failed delete is retried only when a later snapshot
     * finds those entries expired again.
     */
    private static void clearEntries(String key, ArrayList<String> toRemove) {
        try {
            Map<String, Object> updates = new HashMap<String, Object>();
            for (String user : toRemove)
                updates.put(DatabasePaths.notesPath(key) + user, null);
            FirebaseDatabase.getInstance().getReference().updateChildren(updates);
        } catch (Exception e) {
        }
    }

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
     * Attaching only for an absent key keeps one listener per key, and the first snapshot then
     * fills that key's cache. No keepSynced is set for these references.
     */
    public static void ensureSubscribed(Context context, String key) {
        try {
            SyncUtils.init(context);
            appContext = context.getApplicationContext();
            if (!pathRefs.containsKey(key)) {
                Query dbRef = DatabasePaths.notesRef(key);
                dbRef.addValueEventListener(listener);
                ((HashMap) pathRefs).put(key, dbRef);
            }
        } catch (Exception e) {
        }
    }

    /**
     * A new listener is only added, and it waits for the next snapshot. callUpdated applies only
     * when the listener was already registered, and then calls its onUpdated at once.
     */
    public static void register(Context context, boolean callUpdated, SyncListener syncListener) {
        try {
            SyncUtils.init(context);
            appContext = context.getApplicationContext();
            synchronized (listeners) {
                if (!listeners.contains(syncListener))
                    listeners.addElement(syncListener);
                else if (callUpdated)
                    syncListener.onUpdated();
            }
        } catch (Exception exp) {
        }
    }

    /**
     * Brings the subscriptions in line with keys. Keys to drop are gathered before unsubscribe
     * runs, since removing from pathRefs while iterating its entry set would throw. Example:
     * subscribed to a and b with keys [b, c], a is unsubscribed, b is kept and c is subscribed; a
     * key repeated in keys is subscribed once.
     */
    public static void updateSubscriptions(Context context, ArrayList<String> keys) {
        ArrayList<String> remove = new ArrayList<String>();
        for (Object o : pathRefs.entrySet()) {
            Map.Entry<String, DatabaseReference> entry = (Map.Entry<String, DatabaseReference>) o;
            String key = entry.getKey();
            if (keys.indexOf(key) < 0)
                remove.add(key);
        }
        for (String key : remove)
            unsubscribe(key);
        for (String key : keys) {
            if (!pathRefs.containsKey(key))
                ensureSubscribed(context, key);
        }
    }

    /**
     * Detaches the listener and forgets the key; the key's NotificationCache keeps its contents.
     */
    public static void unsubscribe(String key) {
        try {
            if (pathRefs.containsKey(key)) {
                DatabaseReference dbRef = pathRefs.get(key);
                dbRef.removeEventListener(listener);
                pathRefs.remove(key);
            }
        } catch (Exception exp) {
        }
    }

    /**
     * Only removes the listener; every key subscription stays attached and keeps refreshing its
     * cache.
     */
    public static void unregister(SyncListener syncListener) {
        try {
            synchronized (listeners) {
                listeners.remove(syncListener);
            }
        } catch (Exception exp) {
        }
    }
}
