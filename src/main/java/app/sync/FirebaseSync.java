/*
 * Watches the apps node of one device in the realtime database and turns each snapshot into the
 * local app list. subscribe attaches a single shared value listener for the chosen device number
 * and registers callbacks. Each change rebuilds and saves the list, records whether four main
 * packages are present, and sends onUpdated to the subscribers; unsubscribe detaches once no
 * subscriber is left. updateStatus and updateMode write status or mode fields for apps the local
 * store knows, sending onReady before the write and onCompleted once it ends. putStatus and
 * putStatusFromPrefs only fill a caller's update map.
 */
package app.sync;

import android.content.Context;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import app.ui2.AppListStore;
import app.common.AppUtils;
import app.common.SettingsStore;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class FirebaseSync {
    /**
     * Holds the subscribers to sync events. The vector is also the lock for the subscription state
     * and for every broadcast.
     */
    private static Vector<SyncListener> listeners = new Vector<SyncListener>();
    /**
     * The reference being watched, or null when no device is watched. At most one value listener,
     * valueListener, is attached at a time.
     */
    private static DatabaseReference dbRef = null;
    /**
     * The device number whose apps node is watched, or "" when none; it is also the name passed to
     * saveApps.
     */
    private static String currentPath = "";
    /**
     * Receives the whole apps node of the watched device when it is attached and on each change,
     * and rebuilds the local app list from it.
     */
    private static com.google.firebase.database.ValueEventListener valueListener = new com.google.firebase.database.ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
            try {
                boolean nav = false;
                boolean zs = false;
                boolean chat = false;
                boolean compass = false;
                Context ctx = FirebaseSync.appContext;
                IconDownloader.init(ctx);
                SettingsStore prefs = SettingsStore.getInstance(ctx);
                // The snapshot key is the last path segment, which is the device number, so the
                // store is opened for that device.
                String snumber = snapshot.getKey();
                AppListStore store = new AppListStore(ctx, snumber);

                // The list is cleared before the rebuild so apps removed from the database also
                // disappear locally.
                store.clearApps();

                if (snapshot.hasChildren()) {
                    for (DataSnapshot child :  snapshot.getChildren()) {
                        String de = SyncUtils.getString(child, "de", "");
                        String pn = SyncUtils.getString(child, "pn", "");
                        // registra si aparecen las aplicaciones principales
                        nav = nav || pn.equals("com.pelrelio.geniorabrowser");
                        zs = zs || pn.equals("com.pelrelio.zonasseguras");
                        chat = chat || pn.equals("com.pelrelio.geniorachat");
                        compass = compass || pn.equals("com.pelrelio.genioracompass");
                        // The four flags are set before the checks below, so a main package counts
                        // as present even when its entry is then skipped for a missing field or a
                        // trusted package.
                        String st = SyncUtils.getString(child, "st", "");
                        String mu = SyncUtils.getString(child, "mu", "");
                        // An entry is kept only with non-empty de, pn, st and mu; packages that
                        // AppUtils.isTrustedPackage accepts are never listed.
                        if (de.equals("")) {
                            continue;
                        }
                        if (pn.equals("")) {
                            continue;
                        }
                        if (st.equals("")) {
                            continue;
                        }
                        if (mu.equals("")) {
                            continue;
                        }
                        if (AppUtils.isTrustedPackage(pn)) {
                            continue;
                        }
                        boolean sc = SyncUtils.getBoolean(child, "sc", false);
                        // Only entries whose la equals "1" (in any case) are added. A missing la
                        // reads as "0", so such entries stay hidden.
                        String la = SyncUtils.getString(child, "la", "0");
                        boolean visible = la.equalsIgnoreCase("1");
                        if (visible) {
                            // The icon download is queued only when addOrUpdateApp returns true.
                            if (store.addOrUpdateApp(de, pn, st, mu, sc)) {
                                String filename = IconDownloader.iconPath(pn);
                                IconDownloader.enqueue(ctx, filename);
                            }
                        }
                    }
                }
                // Written even when snapshot.hasChildren() is false. Then all four flags are false and the
                // store is saved empty.
                prefs.setExisteNav(snumber, nav);
                prefs.setExisteZs(snumber, zs);
                prefs.setExisteChat(snumber, chat);
                prefs.setExisteCompass(snumber, compass);
                // Saved under currentPath, which holds the watched device number.
                store.saveApps(ctx, FirebaseSync.currentPath);

                // Subscribers learn of the new list through onUpdated.
                FirebaseSync.refreshAll();

            } catch (Exception e) {
                // On any exception subscribers still get onUpdated, with the store in whatever
                // state the loop reached; saveApps may not have run.
                FirebaseSync.refreshAll();
            }
        }

        @Override
        public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {
            try {
            // A cancelled read is reported to the subscribers through onCanceled.
            FirebaseSync.cancelAll();
            }
            catch (Exception e2) {

            }
        }
    };
    /**
     * These hooks map onto the broadcasts: refreshAll sends onUpdated, cancelAll sends onCanceled
     * and failAll sends onCompleted, while startAll sends onReady.
     */
    static void refreshAll() {
        finishAll();
    }
    static void cancelAll() {
        cancelListeners();
    }
    static void failAll() {
        dropAll();
    }
    /**
     * Each broadcast walks the vector under its lock and ignores exceptions, so every callback
     * runs while the lock is held.
     */
    private static void startAll() {
        try {
            synchronized (listeners) {
                for (Enumeration<SyncListener> e = listeners.elements(); e.hasMoreElements(); ) {
                    e.nextElement().onReady();
                }
            }
        }
        catch (Exception e) {
        }
    }
    private static void finishAll() {
        try {
            synchronized (listeners) {
                for (Enumeration<SyncListener> e = listeners.elements(); e.hasMoreElements(); ) {
                    e.nextElement().onUpdated();
                }
            }
        }
        catch (Exception e) {
        }
    }
    private static void dropAll() {
        try {
            synchronized (listeners) {
                for (Enumeration<SyncListener> e = listeners.elements(); e.hasMoreElements(); ) {
                    e.nextElement().onCompleted();
                }
            }
        }
        catch (Exception e2) {
        }
    }
    private static void cancelListeners() {
        try {
            synchronized (listeners) {
                for (Enumeration<SyncListener> e = listeners.elements(); e.hasMoreElements(); ) {
                    e.nextElement().onCanceled();
                }
            }
        }
        catch (Exception e2) {
        }
    }
    /**
     * Watches the apps node of SNumber and adds listener to the shared subscribers. Subscribers
     * are not tied to a number: after a switch from A to B, listeners added for A stay in the
     * vector and receive B's callbacks.
     */
    public static void subscribe(Context context, String SNumber, boolean refresh, SyncListener listener) {
    	try {
	        SyncUtils.init(context);
	        // Set before the lock so that valueListener and the update methods have a context. The
	        // application context is kept rather than the caller's.
	        FirebaseSync.appContext = context.getApplicationContext();
			synchronized (listeners) {
				// Switching devices detaches the old reference first, so no late snapshot of the
				// previous device reaches the shared listener.
				if (!FirebaseSync.currentPath.equals(SNumber)) {
					if (dbRef != null) {
						dbRef.keepSynced(false);
						dbRef.removeEventListener(valueListener); // eliminamos la referencia para que no se notifique
						dbRef = null;
					}
					currentPath = SNumber;
				}
		        // The contains check keeps a listener from being added twice, so a repeated
		        // subscribe still gives one callback per broadcast.
		        if (!listeners.contains(listener)) {
		        	listeners.addElement(listener);
		        }
				// A fresh attach makes the database deliver the current value, which reaches every
				// subscriber through onUpdated. keepSynced(true) keeps this node cached locally.
				if (dbRef == null) {
					dbRef = DatabasePaths.appsRef(currentPath);
					dbRef.addValueEventListener(valueListener);
					dbRef.keepSynced(true);
				}
				else if (refresh){
		        	listener.onUpdated();
				}
			}
    	}
	    catch (Exception e) {
	    }
    }
    /**
     * The node is detached only when the last subscriber leaves. currentPath is reset then, so the
     * next subscribe attaches anew for any number.
     */
    public static void unsubscribe(SyncListener listener) {
    	try {
	    	synchronized (listeners) {
	    		listeners.remove(listener);
	    		if (listeners.size() == 0) {
	    		    if (dbRef != null) {
	    		      dbRef.keepSynced(false);
	    		      dbRef.removeEventListener(valueListener); // eliminamos la referencia para que no se notifique
	    		      dbRef = null;
	    		      currentPath = "";
	    		    }
	    		}
	    	}
    	}
    	catch (Exception e) {
    	}
    }
    /**
     * Set by subscribe and null before the first subscribe, which is why putStatusFromPrefs falls
     * back to the store's context.
     */
    private static Context appContext;

    /**
     * Single-package form of updateStatus.
     */
    public static void sendStatus(String SNumber, String packageName, String status) {
        updateStatus(SNumber, new String[] { packageName }, status);
    }

    /**
     * Broadcasts onReady, then writes st = status for each listed package the local store knows;
     * unknown packages are skipped. All writes go in one multi-path updateChildren call, which the
     * database applies atomically. Example: device 5 and one known package with normalized name N
     * give the key ap/5/N/st outside demo mode.
     */
    public static void updateStatus(String SNumber, String[] packages, String status) {
        try {
            startAll();
            Map<String, Object> childUpdates = new HashMap<>();
            AppListStore store = new AppListStore(appContext, SNumber);
            for (String pn:packages) {
                if (store.indexOfApp(pn) >= 0) {
                    String norm = AppListStore.normalizeName(pn);
                    childUpdates.put(DatabasePaths.appsPath(SNumber) + norm + "/st", status);
                }
            }
            // On success a message with code 4 and the user's email is published before the
            // onCompleted broadcast. On failure only onCompleted is broadcast.
            if (childUpdates.size() > 0) {
                FirebaseDatabase.getInstance().getReference().updateChildren(childUpdates)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                // SUCCESS
                                NotificationSync.publishMessage(SNumber, 4, AuthManager.getUserEmail(), "");
                                FirebaseSync.failAll();
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                // FAILURE
                                FirebaseSync.failAll();
                            }
                        });
            }
            else {
                // When there is nothing to write, onCompleted is still sent to match the earlier
                // onReady.
                dropAll();
            }
        }
        catch (Exception e) {
            dropAll();
        }
    }
    /**
     * Works like updateStatus, but writes mu = modo for each known package and, when actualiza is
     * true, also sets st to "1" in the same update.
     */
    public static void updateMode(String SNumber, String[] packages, String modo, boolean actualiza) {
        try {
            startAll();
            Map<String, Object> childUpdates = new HashMap<>();
            AppListStore store = new AppListStore(appContext, SNumber);
            for (String pn:packages) {
                if (store.indexOfApp(pn) >= 0) {
                    String norm = AppListStore.normalizeName(pn);
                    childUpdates.put(DatabasePaths.appsPath(SNumber) + norm + "/mu", modo);
                    if (actualiza) {
                        childUpdates.put(DatabasePaths.appsPath(SNumber) + norm + "/st", "1");
                    }
                }
            }
            if (childUpdates.size() > 0) {
                FirebaseDatabase.getInstance().getReference().updateChildren(childUpdates)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                // SUCCESS
                                NotificationSync.publishMessage(SNumber, 4, AuthManager.getUserEmail(), "");
                                FirebaseSync.failAll();
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                // FAILURE
                                FirebaseSync.failAll();
                            }
                        });
            }
            else {
                dropAll();
            }
        }
        catch (Exception e) {
            dropAll();
        }
    }
    /**
     * Adds writes to the caller's map without sending them: each camera package in the store gets
     * st "0". Keys replace every dot with an underscore, so a.b.c becomes a_b_c.
     */
    public static void putStatus(String SNumber, Map<String, Object> childUpdates, AppListStore store) {
        for (String pn: AppUtils.cameraPackages) {
            if (store.indexOfApp(pn) >= 0) {
                String norm = pn.replace(".", "_");
                childUpdates.put(DatabasePaths.appsPath(SNumber) + norm + "/st", "0");
            }
        }
    }
    /**
     * Adds saved statuses to the caller's map without sending them. The saved string is read as
     * entries separated by semicolons, each in the form package=status; entries are trimmed and
     * blank ones skipped. Example: "a.b=1; c.d=0;" yields a_b/st = "1" and c_d/st = "0" under
     * appsPath, for packages present in the store.
     */
    public static void putStatusFromPrefs(String SNumber, Map<String, Object> childUpdates, AppListStore store) {
        Context ctx = appContext != null ? appContext : store.getContext();
        SettingsStore prefs = SettingsStore.getInstance(ctx);
        String res = prefs.getConfSaveApps(SNumber);
        String[] cfgs = res.split(";");
        for (String cfg:cfgs) {
            cfg = cfg.trim();
            if (cfg.equals("")) {
                continue;
            }
            String sd[] = cfg.split("=");
            String packageName = sd[0];
            String status = sd[1];
            if (store.indexOfApp(packageName) >= 0) {
                String norm = packageName.replace(".", "_");
                childUpdates.put(DatabasePaths.appsPath(SNumber) + norm + "/st", status);
            }
        }
    }
}
