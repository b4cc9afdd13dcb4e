/*
 * Mirrors the signed-in user's node into local storage and writes profile data to it. register
 * attaches one shared ValueEventListener to that node. Its snapshots store the name in
 * SettingsStore and the device keys in PhoneList, and then every registered SyncListener gets
 * onUpdated. updateName sends onReady, writes the name in two places and reports through a
 * callback or onCompleted. initUserNode and removeUserNode act only for a logged-in user and
 * report solely through their callbacks. The one reference is shared by all callers and is
 * detached when the last listener unregisters.
 */
package app.sync;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import app.common.SettingsStore;

public class UserProfileSync {

    /**
     * Shared SyncListener list, also the lock for register, unregister and every broadcast.
     */
    private static Vector<SyncListener> listeners = new Vector<SyncListener>();
    /**
     * Reference to the user's node, built by register from the email at that moment; it stays on
     * that node until unregister clears it.
     */
    private static DatabaseReference dbRef = null;
    private static Context appContext;

    private static com.google.firebase.database.ValueEventListener listener = new com.google.firebase.database.ValueEventListener() {
        @Override
        public void onCancelled(com.google.firebase.database.DatabaseError error) {
            try {
                onListenerCancelled();
            } catch (Exception e) {
            }
        }

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // The device list is rebuilt from the keys under "de" alone, and their values are
            // ignored. With no "de" child an empty list is stored, and a missing name is stored as
            // empty.
            try {
                PhoneList phones = new PhoneList(appContext);
                String name = SyncUtils.getString(dataSnapshot, "na", "");
                SettingsStore sStore = SettingsStore.getInstance(appContext.getApplicationContext());
                sStore.setPadreNombre(name);

                ArrayList<String> devices = new ArrayList<String>();
                if (dataSnapshot.hasChild("de")) {
                    DataSnapshot devicesSnapshot = dataSnapshot.child("de");
                    for (DataSnapshot child : devicesSnapshot.getChildren()) {
                        String device = child.getKey();
                        devices.add(device);
                    }
                }
                phones.setDevices(devices);
                notifyReady();
            } catch (Exception ex) {
                notifyReady();
            }
        }
    };

    static void onListenerCancelled() {
        dispatchCancelled();
    }

    static void onListenerLoaded() {
        notifyLoaded();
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
     * Points at the same node as userPath, so writes built from userPath, as in updateName, change
     * what the listener watches and come back as a snapshot.
     */
    private static DatabaseReference getDatabaseRef() {
        DatabaseReference ref = FirebaseDatabase
                .getInstance()
                .getReference()
                .child(DatabasePaths.depositsKey())
                .child(AuthManager.getUserEmail());
        return ref;
    }

    /**
     * All paths go in one updateChildren call, so they are created together or not at all. The
     * callback hears only the server result: when no user is logged in, or building the update
     * throws, it is never called, and the exception is only logged.
     */
    public static void initUserNode(Context context, DeviceApi.RegisterCallback callback) {
        try {
            if (AuthManager.isLoggedIn()) {
                Map<String, Object> updates = new HashMap<String, Object>();
                Map<String, Object> devices = SyncUtils.parseMap("");
                // The same fixed device key is used in the user's de list and in the devices and
                // apps paths.
                updates.put(userPath() + "de/" + "x00000000000000000000000000000000", 1);
                updates.put(DatabasePaths.devicesPath("x00000000000000000000000000000000") + "na", "");
                updates.put(DatabasePaths.appsPath("x00000000000000000000000000000000"), devices);

                updates.put(app.chat.DatabasePaths.getDaPath("") + "/na", "");
                updates.put(app.chat.DatabasePaths.getDaPath("") + "/uids/", 1);
                FirebaseDatabase.getInstance()
                        .getReference()
                        .updateChildren(updates)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void unused) {
                                callback.onSuccess();
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                callback.onError();
                            }
                        });
            }
        } catch (Exception e) {
            Log.d("FBSyncSettings", e.toString());
        }
    }

    /**
     * A freshly attached reference delivers its first snapshot to every listener, so callUpdated
     * gives this listener an immediate onUpdated only when the reference already existed.
     * keepSynced(true) keeps the node fresh for as long as it is observed.
     */
    public static void register(Context context, boolean callUpdated, SyncListener syncListener) {
        try {
            SyncUtils.init(context);
            appContext = context.getApplicationContext();
            synchronized (listeners) {
                if (!listeners.contains(syncListener)) {
                    listeners.addElement(syncListener);
                }
                if (dbRef == null) {
                    dbRef = getDatabaseRef();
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
     * String form of the node from getDatabaseRef, with a trailing slash so field names can be
     * appended.
     */
    private static String userPath() {
        return DatabasePaths.depositsKey() + "/" + AuthManager.getUserEmail() + "/";
    }

    /**
     * Writes the name to the user node and the chat name path in one call. A given callback
     * receives the outcome in place of the listeners' onCompleted.
     */
    public static void updateName(final Context context, final String name, final LoginCallback callback) {
        // SettingsStore gets the name only after the server accepts the write, so a failure leaves
        // the stored name unchanged. While the node is observed, the write also comes back through
        // onDataChange as onUpdated.
        try {
            notifyLoading();
            Map<String, Object> updates = new HashMap<String, Object>();
            updates.put(userPath() + "na", name);
            updates.put(app.chat.DatabasePaths.getNaPath(AuthManager.getUserEmail()), name);
            FirebaseDatabase.getInstance()
                    .getReference()
                    .updateChildren(updates)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void unused) {

                            SettingsStore sStore = SettingsStore.getInstance(context);
                            sStore.setPadreNombre(name);
                            if (callback != null)
                                callback.execute();
                            else
                                onListenerLoaded();
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            if (callback != null)
                                callback.isSkipped();
                            else
                                onListenerLoaded();
                        }
                    });
        } catch (Exception exp) {
            if (callback != null)
                callback.isSkipped();
            else
                notifyLoaded();
        }
    }

    /**
     * Removing the last listener detaches and clears the reference, so the next register builds it
     * again and gets a new first snapshot.
     */
    public static void unregister(SyncListener syncListener) {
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

    /**
     * Writing null through updateChildren deletes that location. The callback receives only the
     * server result, and it is not called at all when no user is logged in or the call throws.
     */
    public static void removeUserNode(Context context, final DeviceApi.ActionCallback callback) {
        try {
            if (AuthManager.isLoggedIn()) {
                Map<String, Object> updates = new HashMap<String, Object>();
                updates.put(DatabasePaths.keyPath(""), null);
                FirebaseDatabase.getInstance()
                        .getReference()
                        .updateChildren(updates)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void unused) {
                                callback.onSuccess();
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                callback.onFailure();
                            }
                        });
            }
        } catch (Exception e) {
        }
    }
}
