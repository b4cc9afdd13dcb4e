/*
 * Mirrors a child's recent filter-history entries from a Realtime Database node into a local
 * FilterHistoryStore, and deletes remote entries that are too old or cannot be classified.
 * Subscription works as in FilterSync: one watched uid at a time, shared static state guarded by
 * the listeners Vector, and one ValueEventListener whose snapshots rebuild the local store. Each
 * snapshot keeps entries whose timestamp key is at or after a seven-days-ago cutoff and sorts them
 * into app records or search records. It then removes rejected keys remotely, saves the store and
 * sends onUpdated to listeners.
 */
package app.sync;

import android.content.Context;

import com.pelrelio.parent.audit.DataFilterHistory;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import app.analysis.FilterHistoryStore;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.DatabaseError;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

public class HistorySync2 {

    private static DatabaseReference currentRef;
    private static String currentGroup;
    private static Vector<SyncListener> listeners;

    private static ValueEventListener valueListener;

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
                    ArrayList<String> timesToDelete = new ArrayList<String>();
                    // The snapshot's key selects which uid's local store is rebuilt and saved.
                    String hijoUid = snapshot.getKey();
                    FilterHistoryStore items = new FilterHistoryStore(appContext, hijoUid);

                    // Cleared before rebuilding. When hasChildren() is false nothing is added, and the empty
                    // store is still saved below.
                    items.clear();

                    if (snapshot.hasChildren()) {
                        String timestamp = FilterHistoryStore.timestampDaysAgo(7);

                        for (DataSnapshot itemSnapshot : snapshot.getChildren()) {
                            // Each entry is keyed by its timestamp. Any double quotes are
                            // stripped, and that stripped form is used both for the cutoff check
                            // and for deletion.
                            String time = itemSnapshot.getKey().replace("\"", "");

                            // This is a plain String comparison against the cutoff string. Keys
                            // that sort at or after it are processed; all others are queued for
                            // deletion.
                            if (time.compareTo(timestamp) >= 0) {
                                DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
                                df.setTimeZone(TimeZone.getTimeZone("UTC"));
                                Date date = new Date();

                                try {
                                    date = df.parse(time);
                                } catch (ParseException e) {
                                }

                                String app = SyncUtils.getString(itemSnapshot, "ti", "");
                                String site = SyncUtils.getString(itemSnapshot, "ur", "");
                                String query = SyncUtils.getString(itemSnapshot, "va", "");

                                // The type is read from "k"; -1 means it is absent, and the type
                                // is then inferred from the other fields.
                                int type = SyncUtils.getInt(itemSnapshot, "k", -1);

                                if (type == -1) {
                                    // An entry with no type but a non-empty app name becomes an
                                    // app record (type 0).
                                    if (!app.equals(""))
                                        type = 0;
                                    else {
                                        boolean typeFound = false;
                                        if (!query.equals("")) {
                                            try {
                                                int queryType = -1;
                                                // A query of the form "<type>:<text>" carries its
                                                // own type; for example, "2: cats" gives type 2 and
                                                // query "cats". A query without a colon is type 4.
                                                // "1:a:b" keeps only "a". "3: " trims to empty and
                                                // is deleted. "3:" splits into one token, so
                                                // tokens[1] throws and typeFound stays false. "x:y"
                                                // fails parseInt in the same way.
                                                if (query.indexOf(":") >= 0) {
                                                    String[] tokens = query.split(":");

                                                    int parsedType = Integer.parseInt(tokens[0]);
                                                    query = tokens[1].trim();

                                                    if (query.equals(""))
                                                        timesToDelete.add(time);
                                                    else
                                                        queryType = parsedType;
                                                } else
                                                    queryType = 4;
                                                type = queryType;
                                                typeFound = true;
                                            } catch (Exception e) {
                                            }
                                        }
                                        if (!typeFound)
                                            timesToDelete.add(time);
                                    }
                                }

                                // 0: app entry, 1-4: search entries; other types stay stored
                                switch (type) {
                                    case 0:
                                        items.add(new DataFilterHistory(app, time, site));
                                        break;
                                    case 1:
                                    case 2:
                                    case 3:
                                    case 4:
                                        // Search records need non-empty query text, so an explicit
                                        // type 1 to 4 with an empty "va" is deleted.
                                        if (!query.equals(""))
                                            items.add(new DataFilterHistory(type, site, query, app, time, "", 0, 0, 2));
                                        else
                                            timesToDelete.add(time);
                                        break;
                                }
                            } else
                                timesToDelete.add(time);
                        }
                    }

                    // The deletion is sent before the local save, and nothing waits for its
                    // result.
                    if (timesToDelete.size() > 0)
                        deleteEntries(hijoUid, timesToDelete);

                    items.save(appContext, hijoUid);

                    notifyDone();
                }
                catch(Exception e) {
                    notifyDone();
                }
            }
        };
    }
    static void cancelNotify() {
        notifyCancelled();
    }

    /**
     * Here notifyDone sends onUpdated, which differs from FilterSync, where notifyDone sends
     * onCompleted.
     */
    private static void notifyDone() {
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
     * Follows the same switching and forceNotify rules as FilterSync.subscribe, but watches the
     * node given by DatabasePaths.ihRef.
     */
    public static void subscribe(Context context, String hijoUid, boolean forceNotify, SyncListener listener) {
        try {
            SyncUtils.init(context);
            appContext = context.getApplicationContext();

            synchronized (listeners) {
                if (!currentGroup.equals(hijoUid)) {
                    if (currentRef != null) {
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
                    currentRef = DatabasePaths.ihRef(currentGroup);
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
     * Removes the uid's whole remote history node. If that node is being watched, the next
     * snapshot has no children, so the local store is cleared and saved empty.
     */
    public static void clearGroup(String hijoUid) {
        DatabaseReference ihRef = DatabasePaths.ihRef(hijoUid);
        ihRef.removeValue();
    }

    /**
     * Each time becomes a path under the uid's node mapped to null, which updateChildren treats as
     * a delete, so all entries are removed in one multi-path write. The returned task is not
     * observed.
     */
    public static void deleteEntries(String hijoUid, ArrayList<String> times) {
        Map<String, Object> values = new HashMap<String, Object>();

        for (String time: times) {
            values.put(DatabasePaths.ihPath(hijoUid) + time, null);
        }

        FirebaseDatabase.getInstance().getReference().updateChildren(values);
    }

    /**
     * Detaches the node and resets currentGroup only when the last listener has been removed.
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
