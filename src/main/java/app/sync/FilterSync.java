/*
 * Keeps one child's filter lists in step between a Realtime Database node and local FilterList
 * storage, and pushes local edits back to that node. A single static ValueEventListener is
 * attached to the node of the currently subscribed uid. Each snapshot rebuilds five local lists
 * (types 0 to 4) from scratch, saves them and sends onUpdated to every registered SyncListener.
 * addEntries, updateEntries and removeEntries change a local list first, then write it out,
 * sending onReady before the write and onCompleted when it settles. All state is static and
 * shared: one watched uid at a time, with the listeners Vector serving as the lock for switching
 * subscriptions.
 */
package app.sync;

import android.content.Context;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import app.common.SettingsStore;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.DatabaseError;
import app.dialog.FilterList;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class FilterSync {
    /**
     * Holds the reference that carries valueListener, or null when nothing is watched; subscribe
     * and unsubscribe only change it while holding the listeners lock.
     */
    private static DatabaseReference currentRef;
    /**
     * Names the uid whose node is watched, with "" meaning none; subscribe compares against it to
     * decide whether to detach the old node.
     */
    private static String currentGroup;
    /**
     * Serves both as the set of registered listeners and as the monitor that guards currentRef and
     * currentGroup.
     */
    private static Vector<SyncListener> listeners;

    private static ValueEventListener valueListener;

    /**
     * subscribe sets this before it attaches valueListener, so onDataChange can read it.
     */
    private static Context appContext;

    static {
        currentRef = null;
        currentGroup = "";
        listeners = new Vector<SyncListener>();

        valueListener = new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError error) {
                try {
                    cancelNotify();
                }
                catch(Exception e) {
                }
            }

            @Override
            public void onDataChange(DataSnapshot snapshot) {
                try {
                    // Ensure SettingsStore singleton is initialized
                    SettingsStore.getInstance(appContext.getApplicationContext());

                    // The snapshot's key picks which uid's local lists are rebuilt and saved.
                    String hijoUid = snapshot.getKey();
                    FilterList listWhitelist = new FilterList(appContext, hijoUid, 0);
                    FilterList listBlacklist = new FilterList(appContext, hijoUid, 1);
                    FilterList listAppsWhitelist = new FilterList(appContext, hijoUid, 2);
                    FilterList listAppsBlacklist = new FilterList(appContext, hijoUid, 3);
                    FilterList listCategories = new FilterList(appContext, hijoUid, 4);

                    // All five lists are emptied before anything is read. Entries deleted remotely
                    // therefore vanish locally, and a type whose child node is missing is saved
                    // empty.
                    listWhitelist.clear();
                    listBlacklist.clear();
                    listAppsWhitelist.clear();
                    listAppsBlacklist.clear();
                    listCategories.clear();

                    if (snapshot.hasChild(listWhitelist.typeCode())) {
                        DataSnapshot whitelistSnap = snapshot.child(listWhitelist.typeCode());

                        for (DataSnapshot itemSnap: whitelistSnap.getChildren()) {
                            // Items that read as the empty string are skipped rather than stored.
                            String item = SyncUtils.getString(itemSnap, "");
                            if (item.equals(""))
                                continue;

                            listWhitelist.add(item);
                        }
                    }
                    if (snapshot.hasChild(listBlacklist.typeCode())) {
                        DataSnapshot blacklistSnap = snapshot.child(listBlacklist.typeCode());

                        for (DataSnapshot itemSnap: blacklistSnap.getChildren()) {
                            String item = SyncUtils.getString(itemSnap, "");
                            if (item.equals(""))
                                continue;

                            // Categories have no node of their own: blacklist entries that start
                            // with "#" go into list type 4. For example, "#games" lands in
                            // categories while "example.com" stays in the blacklist.
                            if (item.startsWith("#"))
                                listCategories.add(item);
                            else
                                listBlacklist.add(item);
                        }
                    }
                    if (snapshot.hasChild(listAppsWhitelist.typeCode())) {
                        DataSnapshot appWhitelistSnap = snapshot.child(listAppsWhitelist.typeCode());

                        for (DataSnapshot itemSnap: appWhitelistSnap.getChildren()) {
                            String item = SyncUtils.getString(itemSnap, "");
                            if (item.equals(""))
                                continue;

                            listAppsWhitelist.add(item);
                        }
                    }
                    if (snapshot.hasChild(listAppsBlacklist.typeCode())) {
                        DataSnapshot appBlacklistSnap = snapshot.child(listAppsBlacklist.typeCode());

                        for (DataSnapshot itemSnap: appBlacklistSnap.getChildren()) {
                            String item = SyncUtils.getString(itemSnap, "");
                            if (item.equals(""))
                                continue;

                            listAppsBlacklist.add(item);
                        }
                    }

                    // The saves run only after every list has been rebuilt. If an exception is
                    // thrown partway through, all saves are skipped, but the catch still sends
                    // onUpdated.
                    listWhitelist.save();
                    listBlacklist.save();
                    listAppsWhitelist.save();
                    listAppsBlacklist.save();
                    listCategories.save();

                    notifyFinish();
                }
                catch(Exception e) {
                    notifyFinish();
                }
            }
        };
    }
    /**
     * Called from valueListener.onCancelled; it sends onCanceled to each listener.
     */
    static void cancelNotify() {
        notifyCancelled();
    }
    /**
     * Acts as the completion signal for the write methods; like notifyFailure, it sends
     * onCompleted to every listener.
     */
    static void notifyDone() {
        notifyFailure();
    }

    /**
     * Sends onReady before a write starts. The loop runs under the Vector's lock, so subscribe and
     * unsubscribe wait until it ends. An exception from one listener ends the loop for the
     * remaining listeners.
     */
    private static void notifyStart() {
        try {
            synchronized(listeners) {
                Enumeration<SyncListener> lenum = listeners.elements();
                while (lenum.hasMoreElements()) {
                    SyncListener listener = lenum.nextElement();
                    listener.onReady();
                }
            }
        }
        catch(Exception e) {
        }
    }
    /**
     * Sends onUpdated to each listener once a snapshot has been applied locally.
     */
    private static void notifyFinish() {
        try {
            synchronized(listeners) {
                Enumeration<SyncListener> lenum = listeners.elements();
                while (lenum.hasMoreElements()) {
                    SyncListener listener = lenum.nextElement();
                    listener.onUpdated();
                }
            }
        }
        catch(Exception e) {
        }
    }
    private static void notifyFailure() {
        try {
            synchronized(listeners) {
                Enumeration<SyncListener> lenum = listeners.elements();
                while (lenum.hasMoreElements()) {
                    SyncListener listener = lenum.nextElement();
                    listener.onCompleted();
                }
            }
        }
        catch(Exception e) {
        }
    }
    private static void notifyCancelled() {
        try {
            synchronized(listeners) {
                Enumeration<SyncListener> lenum = listeners.elements();
                while (lenum.hasMoreElements()) {
                    SyncListener listener = lenum.nextElement();
                    listener.onCanceled();
                }
            }
        }
        catch(Exception e) {
        }
    }

    /**
     * Only one uid is watched at a time. Subscribing with a different uid detaches the old node,
     * but listeners already registered stay and receive the new uid's updates. A listener is added
     * only once, however often it subscribes. A freshly attached node delivers its first snapshot
     * by itself, so forceNotify only matters when the node is already attached; in that case just
     * this caller's listener gets an immediate onUpdated.
     */
    public static void subscribe(Context context, String hijoUid, boolean forceNotify, SyncListener listener) {
        try {
            SyncUtils.init(context);
            appContext = context.getApplicationContext();

            synchronized (listeners) {
                if (!currentGroup.equals(hijoUid)) {
                    if (currentRef != null) {
                        // Offline syncing is turned off before the listener is removed, so the old
                        // node is no longer kept cached.
                        currentRef.keepSynced(false);
                        currentRef.removeEventListener(valueListener);
                        currentRef = null;
                    }

                    currentGroup = hijoUid;
                }

                if (!listeners.contains(listener)) {
                    listeners.addElement(listener);
                }

                if (currentRef == null) {
                    currentRef = DatabasePaths.filesRef(currentGroup);
                    currentRef.addValueEventListener(valueListener);
                    currentRef.keepSynced(true);
                }
                else if (forceNotify)
                    listener.onUpdated();
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * A null list counts as empty. The method returns true if either list holds the item, which
     * lets addEntries skip duplicates across both lists.
     */
    public static boolean containsEntry(String item, FilterList listWhitelist, FilterList listBlacklist) {
        if (listWhitelist != null && listWhitelist.contains(item))
            return true;
        if (listBlacklist != null && listBlacklist.contains(item))
            return true;

        return false;
    }

    /**
     * New items are added to filterList only; an item already in either list is skipped. The node
     * of filterList's type is then rewritten as numbered children: filterList's items first, then
     * filterList2's items, in getItems order. For example, 3 items in filterList and 2 in
     * filterList2 give keys .../type/0 to 2 and 3 to 4. This matches onDataChange, which splits
     * "#" items back out of that node.
     */
    public static void addEntries(final String hijoUid, final FilterList filterList, FilterList filterList2, ArrayList<String> items) {
        try {
            notifyStart();

            Map<String, Object> values = new HashMap<String, Object>();

            boolean saveNeeded = false;

            for (String item : items) {
                if (!containsEntry(item, filterList, filterList2)) {
                    filterList.add(item);
                    saveNeeded = true;
                }
            }

            if (saveNeeded) {
                int index = 0;
                ArrayList<String> allItems = filterList.getItems();
                for (String item : allItems) {
                    values.put(DatabasePaths.filesPath(hijoUid) + filterList.typeCode() + "/" + index, item);
                    index++;
                }

                if (filterList2 != null) {
                    ArrayList<String> allItems2 = filterList2.getItems();
                    for (String item : allItems2) {
                        // The index carries on from the first list, so the second list's items
                        // follow it under the same type node.
                        values.put(DatabasePaths.filesPath(hijoUid) + filterList.typeCode() + "/" + index, item);
                        index++;
                    }
                }
            }

            // With nothing new there is no write, and listeners still get onCompleted to match the
            // onReady already sent.
            if (values.size() > 0) {
                FirebaseDatabase.getInstance()
                        .getReference().updateChildren(values)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                  @Override
                                                  public void onSuccess(Void result) {
                                                      // After a successful write, the method publishes
                                                      // message code 10 for this uid with the signed-in
                                                      // user's email, then sends onCompleted. A failed
                                                      // write sends only onCompleted.
                                                      NotificationSync.publishMessage(hijoUid, 10, AuthManager.getUserEmail(), "");
                                                      notifyDone();
                                                  }
                                              }
                        )
                        .addOnFailureListener(new OnFailureListener() {
                                                  @Override
                                                  public void onFailure(Exception e) {
                                                      notifyDone();
                                                  }
                                              }
                        );
            }
            else {
                notifyFailure();
            }
        }
        catch(Exception e) {
            notifyFailure();
        }
    }
    /**
     * Items may start with "|". Membership is checked both with and without that prefix, and
     * setMarked receives the stripped form. For example, "|x.com" matches a stored "|x.com" or
     * "x.com" and calls setMarked("x.com", marked).
     */
    public static void updateEntries(final String hijoUid, final FilterList filterList, FilterList filterList2, ArrayList<String> items, boolean marked) {
        try {
            notifyStart();

            boolean saveNeeded = false;
            String rawList = "";

            for (String item : items) {
                String rawItem = item;
                if (item.startsWith("|"))
                    item = item.substring(1);

                if (filterList.contains(rawItem) || filterList.contains(item)) {
                    // rawList stays "" unless some item matched, and saveNeeded guards the write,
                    // so the child path used below is never empty.
                    rawList = filterList.typeCode();
                    filterList.setMarked(item, marked);
                    saveNeeded = true;
                }
            }

            if (saveNeeded) {
                // setValue replaces the whole type node with the merged list, unlike addEntries,
                // which writes individual indices.
                DatabaseReference rawRef = DatabasePaths.filesRef(hijoUid).child(rawList);
                ArrayList<String> newItems;
                if (filterList2 != null) {
                    newItems = filterList.mergeWith(filterList2.getItems());
                }
                else {
                    newItems = filterList.mergeWith(null);
                }

                rawRef.setValue(newItems)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                  @Override
                                                  public void onSuccess(Void result) {
                                                      NotificationSync.publishMessage(hijoUid, 10, AuthManager.getUserEmail(), "");
                                                      notifyDone();
                                                  }
                                              }
                        )
                        .addOnFailureListener(new OnFailureListener() {
                                                  @Override
                                                  public void onFailure(Exception e) {
                                                      notifyDone();
                                                  }
                                              }
                        );
            }
            else {
                notifyFailure();
            }
        }
        catch(Exception e) {
            notifyFailure();
        }
    }
    /**
     * Only exact matches are removed, with no "|" handling. Like updateEntries, it then replaces
     * the whole type node with filterList merged with filterList2's items.
     */
    public static void removeEntries(final String hijoUid, final FilterList filterList, FilterList filterList2, ArrayList<String> items) {
        try {
            notifyStart();

            boolean saveNeeded = false;
            String rawList = "";

            for (String item : items) {
                if (filterList.contains(item)) {
                    rawList = filterList.typeCode();
                    filterList.remove(item);
                    saveNeeded = true;
                }
            }

            if (saveNeeded) {
                DatabaseReference rawRef = DatabasePaths.filesRef(hijoUid).child(rawList);
                ArrayList<String> newItems;
                if (filterList2 != null) {
                    newItems = filterList.mergeWith(filterList2.getItems());
                }
                else {
                    newItems = filterList.mergeWith(null);
                }
                rawRef.setValue(newItems)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                  @Override
                                                  public void onSuccess(Void result) {
                                                      NotificationSync.publishMessage(hijoUid, 10, AuthManager.getUserEmail(), "");
                                                      notifyDone();
                                                  }
                                              }
                        )
                        .addOnFailureListener(new OnFailureListener() {
                                                  @Override
                                                  public void onFailure(Exception e) {
                                                      notifyDone();
                                                  }
                                              }
                        );
            }
            else {
                notifyFailure();
            }
        }
        catch(Exception e) {
            notifyFailure();
        }
    }

    /**
     * The node stays attached while any listener remains. Removing the last listener detaches it
     * and resets currentGroup, so the next subscribe attaches again, even for the same uid.
     */
    public static void unsubscribe(SyncListener listener) {
        try {
            synchronized (listeners) {
                listeners.remove(listener);

                if (listeners.size() == 0) {
                    if (currentRef != null) {
                        currentRef.keepSynced(false);
                        currentRef.removeEventListener(valueListener);
                        currentRef = null;
                        currentGroup = "";
                    }
                }
            }
        }
        catch (Exception e) {
        }
    }
}
