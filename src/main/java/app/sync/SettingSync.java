/*
 * Reads per-child device settings from Realtime Database into SettingsStore and writes single
 * settings back. Unlike the other sync classes, it can watch several uids at once: paths maps each
 * uid to its reference, and all of them share one ValueEventListener. Listeners are registered
 * separately through addListener and removeListener. Each snapshot updates SettingsStore for the
 * snapshot's key, marks that uid as registered and, when the name field is empty, seeds lock-mode
 * and contact data. The write methods send onReady first and then signal completion; saveName
 * hands that final signal to its LoginCallback when one is given.
 */
package app.sync;

import android.content.Context;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;

import app.common.SettingsStore;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.DatabaseError;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

// Firebase do Hijo
public class SettingSync {
    /**
     * Maps each watched uid to the reference that carries valueListener. Unlike listeners, it is
     * read and changed without any lock.
     */
    private static HashMap<String, DatabaseReference> paths;
    private static Vector<SyncListener> listeners;

    private static ValueEventListener valueListener;

    private static Context appContext;

    static {
        listeners = new Vector<SyncListener>();
        paths = new HashMap<String, DatabaseReference>();
        valueListener = new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError error) {
                try {
                    notifyCancelled();
                }
                catch(Exception e) {
                }
            }

            @Override
            public void onDataChange(DataSnapshot snapshot) {
                try {
                    SettingsStore prefs = SettingsStore.getInstance(appContext.getApplicationContext());
                    String hijoUid = snapshot.getKey();

                    // This flag is set only from an existing node, so saveUserData runs only when
                    // the node exists and its "na" is empty.
                    boolean nameMissing = false;
                    // When getValue() returns null, every setting for this uid is reset to its default in
                    // the else branch, and no name write is attempted.
                    if(snapshot.getValue() != null) {
                        // The two flags are read differently. For ln, 0 (including a missing ln,
                        // which reads as 0) means link enabled. For fc, only the value 1 enables
                        // chat.
                        int linkEnabledVal = SyncUtils.getInt(snapshot, "ln", 0);
                        int addrEnabledVal = SyncUtils.getInt(snapshot, "fc", 0);

                        boolean hasPerms = SyncUtils.getBoolean(snapshot, "cs", false);

                        String hijoNombre = SyncUtils.getString(snapshot, "na", "");
                        String hijoUidFromFirebase = SyncUtils.getString(snapshot, "uid", "");

                        int launcherVersion = SyncUtils.getInt(snapshot, "vv", 0);

                        prefs.setConectado(hijoUid, hasPerms);
                        prefs.setLinkEnabled(hijoUid, (linkEnabledVal == 0) ? true : false);
                        prefs.setChatEnabled(hijoUid, (addrEnabledVal == 1) ? true : false);
                        prefs.setHijoNombre(hijoUid, hijoNombre);
                        // Stores the mapping in both directions: from the snapshot key to the
                        // "uid" field, and from the "uid" field back to the key.
                        prefs.setHijoUid(hijoUid, hijoUidFromFirebase);
                        prefs.setHijoUidReverse(hijoUidFromFirebase, hijoUid);
                        prefs.setLauncherVersionVv(hijoUid, launcherVersion);

                        nameMissing = hijoNombre.equals("");
                    }
                    else {
                        prefs.setConectado(hijoUid, false);
                        prefs.setChatEnabled(hijoUid, false);
                        prefs.setLinkEnabled(hijoUid, true);
                        prefs.setHijoNombre(hijoUid, "");
                        prefs.setHijoUid(hijoUid, "");
                        prefs.setLauncherVersionVv(hijoUid, 0);
                    }

                    // Mark this hijo as registered
                    prefs.setHijoRegistered(hijoUid);

                    if (nameMissing) {
                        // Seeds lock mode (1, 1) and a contact entry for the signed-in user's id,
                        // in a single write.
                        saveUserData(hijoUid, AuthManager.getUserId());
                    }

                    notifyDone();
                }
                catch(Exception e) {
                    notifyDone();
                }
            }
        };
    }
    /**
     * Sends onUpdated to listeners; it is used after each snapshot.
     */
    static void notifyDone() {
        notifyFinish();
    }
    static void notifyCancelled() {
        notifyAborted();
    }
    /**
     * Sends onCompleted; the write methods use it to report that their write has settled.
     */
    static void notifyError() {
        notifyFailure();
    }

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
    private static void notifyAborted() {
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
     * Repeat calls for the same uid do nothing, so valueListener is attached at most once per uid.
     * The reference is stored only after addValueEventListener returns, so if it throws, the next call tries again.
     */
    public static void watchPath(Context context, String hijoUid) {
        try {
            SyncUtils.init(context);
            appContext = context.getApplicationContext();

            if (!paths.containsKey(hijoUid)) {
                Query addressRef = DatabasePaths.devicesRef(hijoUid);
                addressRef.addValueEventListener(valueListener);
                ((HashMap) paths).put(hijoUid, addressRef);
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * A listener that is already registered gets an immediate onUpdated instead of being added
     * twice; a new listener waits for the next snapshot.
     */
    public static void addListener(Context context, SyncListener listener) {
        try {
            SyncUtils.init(context);
            appContext = context.getApplicationContext();

            synchronized(listeners) {
                if (!listeners.contains(listener)) {
                    listeners.addElement(listener);
                }
                else {
                    listener.onUpdated();
                }
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Brings the watched set into line with hijoUids: uids no longer listed are unwatched, and new
     * ones are watched. Removals are collected first because unwatchPath removes entries from
     * paths, which would break the entrySet iteration. For example, if {a, b} are watched and
     * hijoUids is [b, c], a is unwatched and c is watched.
     */
    public static void updatePaths(Context context, ArrayList<String> hijoUids) {
        ArrayList<String> toRemove = new ArrayList<String>();
        for (Map.Entry<String, DatabaseReference> entry : paths.entrySet()) {
            String hijoUid = entry.getKey();
            if (hijoUids.indexOf(hijoUid) < 0) {
                toRemove.add(hijoUid);
            }
        }
        for (String hijoUid : toRemove) {
            unwatchPath(hijoUid);
        }

        for (String hijoUid: hijoUids) {
            if (!paths.containsKey(hijoUid))
                watchPath(context, hijoUid);
        }
    }

    /**
     * The entry is removed only after removeEventListener returns; if it throws, the uid stays in paths.
     */
    public static void unwatchPath(String hijoUid) {
        try {
            if (paths.containsKey(hijoUid)) {
                DatabaseReference addressRef = paths.get(hijoUid);
                addressRef.removeEventListener(valueListener);
                paths.remove(hijoUid);
            }
        }
        catch (Exception e) {
        }
    }

    public static void removeListener(SyncListener listener) {
        try {
            synchronized(listeners) {
                listeners.remove(listener);
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Builds one multi-path update from the SyncManager and ContactSync helpers. On success it
     * publishes message code 9; failures are ignored, and listeners are not notified either way.
     */
    private static void saveUserData(final String hijoUid, String userId) {
        try {
            Map<String, Object> values = new HashMap<String, Object>();

            SyncManager.putLockMode(values, hijoUid, 1, 1);
            ContactSync.putContactEntry(values, hijoUid, userId);

            if (values.size() > 0) {
                FirebaseDatabase.getInstance()
                        .getReference().updateChildren(values)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                  @Override
                                                  public void onSuccess(Void result) {
                                                      NotificationSync.publishMessage(hijoUid, 9, AuthManager.getUserEmail(), "");
                                                  }
                                              }
                        )
                        .addOnFailureListener(new OnFailureListener() {
                                                  @Override
                                                  public void onFailure(Exception e) {
                                                  }
                                              }
                        );
            }
        }
        catch (Exception e) {

        }
    }

    /**
     * Writes the name to hijoUid's device node and to two chat paths keyed by the uid stored for
     * the selected phone, not by hijoUid. appContext is set only by watchPath or addListener, so
     * one of them must run first. A non-null callback replaces the listener signal: execute on
     * success, isSkipped on failure. Without a callback, listeners get onCompleted either way.
     */
    public static void saveName(String hijoUid, String hijoNombre, LoginCallback callback) {
        try {
            // Get hijoUidReverse from SettingsStore
            SettingsStore settingsStore = SettingsStore.getInstance(appContext);
            String hijoUidReverse = settingsStore.getHijoUid(PhoneList.SELECTED);
            notifyStart();

            Map<String, Object> values = new HashMap<String, Object>();
            values.put(DatabasePaths.devicesPath(hijoUid) + "na", hijoNombre);
            values.put(app.chat.DatabasePaths.getDaNaPath(hijoUidReverse), hijoNombre);
            values.put(app.chat.DatabasePaths.getNaPath(hijoUidReverse), hijoNombre);

            FirebaseDatabase.getInstance()
                    .getReference().updateChildren(values)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                            @Override
                                            public void onSuccess(Void result) {
                                                NotificationSync.publishMessage(hijoUid, 9, AuthManager.getUserEmail(), "");
                                                if (callback != null)
                                                    callback.execute();
                                                else
                                                    notifyError();
                                            }
                                        }
                    )
                    .addOnFailureListener(new OnFailureListener() {
                                              @Override
                                              public void onFailure(Exception e) {
                                                  if (callback != null)
                                                      callback.isSkipped();
                                                  else
                                                      notifyError();
                                              }
                                          }
                    );
        }
        catch(Exception e) {
            if (callback != null)
                callback.isSkipped();
            else
                notifyFailure();
        }
    }

    /**
     * lock=true writes ln 0, which onDataChange reads back as link enabled; lock=false writes 1.
     * Both outcomes end with onCompleted.
     */
    public static void setLockState(final String hijoUid, boolean lock) {
        try {
            notifyStart();

            Map<String, Object> values = new HashMap<String, Object>();

            if (lock)
                values.put(DatabasePaths.devicesPath(hijoUid) + "ln", 0);
            else
                values.put(DatabasePaths.devicesPath(hijoUid) + "ln", 1);

            FirebaseDatabase.getInstance()
                .getReference().updateChildren(values)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        NotificationSync.publishMessage(hijoUid, 9, AuthManager.getUserEmail(), "");
                        notifyError();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        notifyError();
                    }
                });
        }
        catch(Exception e) {
            notifyFailure();
        }
    }

    /**
     * The callback runs before the message is published. Listeners get onCompleted as well,
     * whether or not a callback was given.
     */
    public static void saveDuration(final String hijoUid, int duration, LoginCallback callback) {
        try {
            notifyStart();

            Map<String, Object> values = new HashMap<String, Object>();

            values.put(DatabasePaths.devicesPath(hijoUid) + "du", duration);

            FirebaseDatabase.getInstance()
                .getReference().updateChildren(values)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        if (callback != null)
                            callback.execute();
                        NotificationSync.publishMessage(hijoUid, 9, AuthManager.getUserEmail(), "");
                        notifyError();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if (callback != null)
                            callback.isSkipped();
                        notifyError();
                    }
                });
        }
        catch(Exception e) {
            if (callback != null)
                callback.isSkipped();
            notifyFailure();
        }
    }

    /**
     * Always writes wi = 2. Here the message is published before the callback runs, and listeners
     * get onCompleted in every outcome.
     */
    public static void saveWifiMode(final String hijoUid, LoginCallback callback) {
        try {
            notifyStart();

            Map<String, Object> values = new HashMap<String, Object>();

            values.put(DatabasePaths.devicesPath(hijoUid) + "wi", 2);

            FirebaseDatabase.getInstance()
                .getReference().updateChildren(values)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        NotificationSync.publishMessage(hijoUid, 9, AuthManager.getUserEmail(), "");
                        if (callback != null)
                            callback.execute();
                        notifyError();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if (callback != null)
                            callback.isSkipped();
                        notifyError();
                    }
                });
        }
        catch(Exception e) {
            if (callback != null)
                callback.isSkipped();
            notifyFailure();
        }
    }
}
