package app.sync;

import android.content.Context;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;

import app.calls.PhoneFilterList;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Same subscription scheme as BlockListSync, but over outRef, filling the local filter lists of
 * types 2 and 3.
 */
public class AllowListSync {


    // * ************************  MIEMBROS ***************************** *

    private static Vector<SyncListener> listeners = new Vector<SyncListener>();

    private static DatabaseReference database = null;

    private static String currentPath = "";

    private static Context appContext;


    // * ************************  METODOS ***************************** *

    static void cancelFromListener() {
        AllowListSync.notifyCancelled();
    }

    /**
     * Reports completion through notifyFailed, which calls onCompleted on every listener. It is
     * used after both success and failure of a write.
     */
    static void dispatchReady() {
        AllowListSync.notifyFailed();
    }


    /**
     * Sends onReady first. A number already in filter gets onCompleted at once and no write.
     * Otherwise the number is written under nextEntryKey in that list.
     */
    public static void addEntry(String historyId, PhoneFilterList filter, String number) {

        try {
            AllowListSync.notifyStarted();

            if (! filter.contains(number)) {
                final String path = historyId;

                DatabasePaths.outRef(historyId).child(filter.getListKey()).child(filter.nextEntryKey()).setValue(number).addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void output) {
                        // Action 6 is the code NotificationCache.showNotification shows with the
                        // llamadas string.
                        NotificationSync.publishMessage(path, 6, AuthManager.getCurrentId(), "");

                        AllowListSync.dispatchReady();
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception error) {
                        AllowListSync.dispatchReady();
                    }
                });
            }
            else {
                AllowListSync.notifyFailed();
            }
        }
        catch(Exception ex) {
            AllowListSync.notifyFailed();
        }
    }

    private static void notifyStarted() {
        try {
            synchronized (AllowListSync.listeners) {
                Enumeration<SyncListener> listeners = AllowListSync.listeners.elements();
                while (listeners.hasMoreElements()) {
                    listeners.nextElement().onReady();
                }
            }
        }
        catch(Exception ex) {
        }
    }
    
    private static void notifyUpdated() {
        try {
            synchronized (AllowListSync.listeners) {
                Enumeration<SyncListener> listeners = AllowListSync.listeners.elements();
                while (listeners.hasMoreElements()) {
                    listeners.nextElement().onUpdated();
                }
            }
        }
        catch(Exception ex) {
        }
    }

    /**
     * Despite its name, it calls onCompleted on every listener.
     */
    private static void notifyFailed() {
        try {
            synchronized (AllowListSync.listeners) {
                Enumeration<SyncListener> listeners = AllowListSync.listeners.elements();
                while (listeners.hasMoreElements()) {
                    listeners.nextElement().onCompleted();
                }
            }
        }
        catch(Exception ex) {
        }
    }

    private static void notifyCancelled() {
        try {
            synchronized (AllowListSync.listeners) {
                Enumeration<SyncListener> listeners = AllowListSync.listeners.elements();
                while(listeners.hasMoreElements()) {
                    listeners.nextElement().onCanceled();
                }
            }
        }
        catch(Exception ex) {
        }
    }

    private static com.google.firebase.database.ValueEventListener valueListener = new com.google.firebase.database.ValueEventListener() {

        @Override
        public void onCancelled(com.google.firebase.database.DatabaseError error) {
            try {
                AllowListSync.cancelFromListener();
            }
            catch(Exception ex) {
            }
        }

        @Override
        public void onDataChange(DataSnapshot snapshot) {
            try {
                // Both lists are cleared and rebuilt from each snapshot. A missing list stays
                // empty, empty strings are skipped, and both are saved even if nothing arrived.
                String historyId = snapshot.getKey();
                ArrayList<String> oldRecords = new ArrayList<String>();

                //Se cargan las listas de filtrado y se limpian
                PhoneFilterList inList = new PhoneFilterList(appContext, historyId, 2);
                PhoneFilterList outList = new PhoneFilterList(appContext, historyId, 3);
                inList.clear();
                outList.clear();

                //Se recorre la lista de números entrantes
                if (snapshot.hasChild(inList.getListKey())) {
                    DataSnapshot inListSnap = snapshot.child(inList.getListKey());

                    for (DataSnapshot numberSnap : inListSnap.getChildren()) {

                        String number = SyncUtils.getString(numberSnap, "");
                        if (! number.equals("")) {
                            inList.add(number);
                        }
                    }
                }

                //Se recorre la lista de números salientes
                if (snapshot.hasChild(outList.getListKey())) {
                    DataSnapshot outListSnap = snapshot.child(outList.getListKey());

                    for (DataSnapshot numberSnap : outListSnap.getChildren()) {

                        String number = SyncUtils.getString(numberSnap, "");
                        if (! number.equals("")) {
                            outList.add(number);
                        }
                    }
                }

                //Se guardan los cambios
                inList.save();
                outList.save();

                //Se notifica a los listeners
                AllowListSync.notifyUpdated();
            }
            catch(Exception ex) {
                // Listeners are told of an update even when processing fails.
                AllowListSync.notifyUpdated();
            }
        }

    };


    /**
     * A different path drops the old subscription before switching. The same listener is never
     * added twice. requestImmediateUpdate is only honoured when a subscription already exists.
     */
    public static void addListener(Context context, String path, boolean requestImmediateUpdate, SyncListener listener) {
        try {
            SyncUtils.init(context);

            appContext = context.getApplicationContext();
            synchronized (AllowListSync.listeners) {
                if (!AllowListSync.currentPath.equals(path)) {
                    if (AllowListSync.database != null) {
                        AllowListSync.database.keepSynced(false);
                        AllowListSync.database.removeEventListener(AllowListSync.valueListener);
                        AllowListSync.database = null;
                    }
                    AllowListSync.currentPath = path;
                }

                if (!AllowListSync.listeners.contains(listener)) {
                    AllowListSync.listeners.addElement(listener);
                }

                if (AllowListSync.database == null) {
                    database = DatabasePaths.outRef(path);
                    AllowListSync.database.addValueEventListener(AllowListSync.valueListener);
                    AllowListSync.database.keepSynced(true);
                }
                else if (requestImmediateUpdate) {
                    listener.onUpdated();
                }
            }
        }
        catch(Exception ex) {
        }
    }

    /**
     * Removes locally first, then overwrites the whole remote list with filter.getNumbers(). The
     * local removal stays even if the write fails. Numbers not in filter are ignored.
     */
    public static void removeEntries(String historyId, PhoneFilterList filter, ArrayList<String> numbers) {

        try {
            AllowListSync.notifyStarted();

            boolean changed = false;
            for (String num : numbers) {
                if (filter.contains(num)) {
                    filter.remove(num);
                    changed = true;
                }
            }

            if (changed) {
                final String path = historyId;

                DatabasePaths.outRef(historyId).child(filter.getListKey()).setValue(filter.getNumbers()).addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void output) {
                        NotificationSync.publishMessage(path, 6, AuthManager.getCurrentId(), "");

                        AllowListSync.dispatchReady();
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception error) {
                        AllowListSync.dispatchReady();
                    }
                });
            }
            else {
                // No number matched, so there is no write, only onCompleted.
                AllowListSync.notifyFailed();
            }
        }
        catch(Exception ex) {
            AllowListSync.notifyFailed();
        }
    }

    /**
     * When the last listener leaves, the subscription is detached and the path reset, so the next
     * addListener subscribes again.
     */
    public static void removeListener(SyncListener listener) {
        try {
            synchronized (AllowListSync.listeners) {
                AllowListSync.listeners.remove(listener);

                if (AllowListSync.listeners.size() == 0) {
                    if (AllowListSync.database != null) {
                        AllowListSync.database.keepSynced(false);
                        AllowListSync.database.removeEventListener(AllowListSync.valueListener);
                        AllowListSync.database = null;
                        AllowListSync.currentPath = "";
                    }
                }
            }
        }
        catch(Exception ex) {
        }
    }

}
