/*
 * Mirrors one contact-details node per phone from the Firebase Realtime Database into
 * SettingsStore, and tells registered SyncListener objects about writes and updates. All state is
 * static and shared by every caller: the listener list, the single attached DatabaseReference, the
 * phone path it points at, and the application context. register must run before any snapshot
 * arrives, because valueListener reads appContext. It attaches valueListener to the node for the
 * chosen phone, and unregister detaches it once the last listener leaves. Each setter writes one
 * child and brackets the write with onReady and then onCompleted callbacks; the incoming snapshot
 * then drives onUpdated.
 */
package app.sync;

import android.content.Context;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import app.common.SettingsStore;

import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

public class ContactSync {

    /**
     * Guarded by synchronized blocks on itself; every register, unregister and notify loop locks
     * it, so listener changes and callback fan-out never interleave.
     */
    private static Vector<SyncListener> listeners = new Vector<>();
    /**
     * The one live reference with valueListener attached, or null when nothing is attached; at
     * most one node is watched at a time.
     */
    private static com.google.firebase.database.DatabaseReference dbRef = null;
    /**
     * Phone path dbRef belongs to; starts empty so the first register with a non-empty phone
     * always counts as a change.
     */
    private static String currentPath = "";
    private static Context appContext;

    /**
     * Exceptions anywhere (including from SyncUtils.init or a listener's onUpdated) are swallowed,
     * so a failed register leaves state as far as it got.
     */
    public static void register(Context c, String selectedPhone, boolean notifyIfReady, SyncListener listener) {
        try {
            SyncUtils.init(c);
            appContext = c.getApplicationContext();
            synchronized (listeners) {
                // Switching phones detaches the old reference first, so only one node stays synced
                // and valueListener never receives snapshots from two phones.
                if (!currentPath.equals(selectedPhone)) {
                    if (dbRef != null) {
                        dbRef.keepSynced(false);
                        dbRef.removeEventListener(valueListener);
                        dbRef = null;
                    }
                    currentPath = selectedPhone;
                }

                // contains uses equals, so registering the same listener twice keeps a single
                // entry and it is not called twice per event.
                if (!listeners.contains(listener)) {
                    listeners.addElement(listener);
                }

                // A fresh addValueEventListener delivers the current data to onDataChange, which
                // notifies every listener; when already attached, that first event has passed, so
                // only the new listener is told, and only if notifyIfReady asks.
                if (dbRef == null) {
                    dbRef = DatabasePaths.safeSearchRef(currentPath);
                    dbRef.addValueEventListener(valueListener);
                    dbRef.keepSynced(true);
                } else if (notifyIfReady) {
                    listener.onUpdated();
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Unlike switching phones, this keeps currentPath; the next register for the same phone still
     * reattaches because dbRef is null.
     */
    public static void unregister(SyncListener listener) {
        try {
            synchronized (listeners) {
                listeners.remove(listener);
                if (listeners.size() == 0 && dbRef != null) {
                    dbRef.keepSynced(false);
                    dbRef.removeEventListener(valueListener);
                    dbRef = null;
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Adds one entry to a caller-built multi-path map instead of writing; the key is the contact
     * node path followed by "e1", for use with updateChildren.
     */
    public static void putContactEntry(Map<String, Object> po, String path, String append) {
        String fbPath = DatabasePaths.safeSearchPath(path);
        po.put(fbPath + "e1", append);
    }

    /**
     * setEmail2, setEmail3, setPhone, setParentEmail and setParentPhone follow the same steps and
     * differ only in the child key written (e2, e3, ph, pe, pp).
     */
    public static void setEmail1(String path, String value) {
        try {
            // onReady goes out before the write is issued, so listeners see it before any
            // onCompleted from this write.
            notifyStartingAll();
            DatabasePaths.safeSearchRef(path).child("e1").setValue(value)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        // On success a message carrying the path, the code 7 and the signed-in
                        // user's email is published before listeners are told the write finished.
                        NotificationSync.publishMessage(path,
                            7,
                            AuthManager.getUserEmail(), "");
                        // notifyFailed ends in onCompleted, so listeners get the same completion
                        // call on success and on failure.
                        notifyFailed();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        notifyFailed();
                    }
                });
        } catch (Exception ignored) {
            // Reached only if building or issuing the write throws synchronously; listeners still
            // get onCompleted so an earlier onReady is not left open.
            notifyFailedAll();
        }
    }

    public static void setEmail2(String path, String value) {
        try {
            notifyStartingAll();
            DatabasePaths.safeSearchRef(path).child("e2").setValue(value)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        NotificationSync.publishMessage(path,
                            7,
                            AuthManager.getUserEmail(), "");
                        notifyFailed();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        notifyFailed();
                    }
                });
        } catch (Exception ignored) {
            notifyFailedAll();
        }
    }

    public static void setEmail3(String path, String value) {
        try {
            notifyStartingAll();
            DatabasePaths.safeSearchRef(path).child("e3").setValue(value)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        NotificationSync.publishMessage(path,
                            7,
                            AuthManager.getUserEmail(), "");
                        notifyFailed();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        notifyFailed();
                    }
                });
        } catch (Exception ignored) {
            notifyFailedAll();
        }
    }

    public static void setPhone(String path, String value) {
        try {
            notifyStartingAll();
            DatabasePaths.safeSearchRef(path).child("ph").setValue(value)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        NotificationSync.publishMessage(path,
                            7,
                            AuthManager.getUserEmail(), "");
                        notifyFailed();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        notifyFailed();
                    }
                });
        } catch (Exception ignored) {
            notifyFailedAll();
        }
    }

    public static void setParentEmail(String path, String value) {
        try {
            notifyStartingAll();
            DatabasePaths.safeSearchRef(path).child("pe").setValue(value)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        NotificationSync.publishMessage(path,
                            7,
                            AuthManager.getUserEmail(), "");
                        notifyFailed();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        notifyFailed();
                    }
                });
        } catch (Exception ignored) {
            notifyFailedAll();
        }
    }

    public static void setParentPhone(String path, String value) {
        try {
            notifyStartingAll();
            DatabasePaths.safeSearchRef(path).child("pp").setValue(value)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        NotificationSync.publishMessage(path,
                            7,
                            AuthManager.getUserEmail(), "");
                        notifyFailed();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        notifyFailed();
                    }
                });
        } catch (Exception ignored) {
            notifyFailedAll();
        }
    }

    /**
     * Shared by register and unregister as the same instance, which lets removeEventListener find
     * it again.
     */
    private static com.google.firebase.database.ValueEventListener valueListener = new com.google.firebase.database.ValueEventListener() {
        @Override
        public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {
            try {
                // Set by register; a snapshot before any register would fail here and fall to the
                // catch, which still notifies.
                Context appContext = ContactSync.appContext;
                SettingsStore store = SettingsStore.getInstance(appContext.getApplicationContext());
                // The snapshot key is the last path segment, the phone the node belongs to, so
                // values are stored under that phone rather than under currentPath.
                String selectedPhone = snapshot.getKey();
                // A missing node leaves the stored values untouched, but listeners are still told
                // of an update.
                if (snapshot.getValue() != null) {
                    // Absent children read as "", so a node with only some fields overwrites the
                    // others locally with empty strings.
                    String e1 = SyncUtils.getString(snapshot, "e1", "");
                    String e2 = SyncUtils.getString(snapshot, "e2", "");
                    String e3 = SyncUtils.getString(snapshot, "e3", "");
                    String pn = SyncUtils.getString(snapshot, "ph", "");
                    String pe = SyncUtils.getString(snapshot, "pe", "");
                    String pp = SyncUtils.getString(snapshot, "pp", "");
                    store.setTlfnoEmergencias(selectedPhone, pe);
                    store.setTlfno(selectedPhone, pn);
                    store.setCorreo1(selectedPhone, e1);
                    store.setCorreo2(selectedPhone, e2);
                    store.setCorreo3(selectedPhone, e3);
                    store.setTlfnoParentNew(selectedPhone, pp);
                }
                notifyUpdatedAll();
            } catch (Exception ignored) {
                // Listeners are notified even when reading or storing fails, so none waits for an
                // update that never comes.
                notifyUpdatedAll();
            }
        }

        @Override
        public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
            // A cancelled listener stays registered on dbRef; listeners only get onCanceled.
            try { notifyCanceled(); } catch (Exception ignored) {}
        }
    };

    private static void notifyStartingAll() {
        try {
            synchronized (listeners) {
                // Callbacks run on the calling thread while the lock is held; if one throws, the
                // outer catch ends the loop and later listeners in the list are not called.
                for (Enumeration<SyncListener> e = listeners.elements(); e.hasMoreElements();) {
                    e.nextElement().onReady();
                }
            }
        } catch (Exception ignored) {}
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

    /**
     * Package-visible entry to the completion fan-out; despite the name, the callback it ends in
     * is onCompleted.
     */
    static void notifyFailed() {
        notifyFailedAll();
    }

    private static void notifyFailedAll() {
        try {
            synchronized (listeners) {
                for (Enumeration<SyncListener> e = listeners.elements(); e.hasMoreElements();) {
                    e.nextElement().onCompleted();
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Package-visible entry that ends in onCanceled on every listener.
     */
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
