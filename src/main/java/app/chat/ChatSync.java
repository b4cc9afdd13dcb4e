/*
 * Keeps a local chat store in step with a Firebase Realtime Database. For each room it attaches
 * three queries: new messages by server time, room metadata, and a purge of messages stamped
 * before a cutoff seven days back. Each query is recorded in listenerRefs so it can be detached
 * later. Incoming snapshots flow through messageListener, dataListener and deleteListener into
 * ChatDatabase and ChatNotifier, then out to the registered ChangeCallback objects through the
 * notify methods. Writes go through updateChildren or setValue and report back through an optional
 * task callback, with notifyReady and notifyDone around sends and uploads.
 */
package app.chat;

import android.content.Context;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import app.data.ChatDatabase;
import app.message.Message;
import app.push.PushNotifier;
import app.push.PushPayload;
import app.sync.AuthManager;
import app.sync.SyncUtils;
import app.sync.TaskCallback;
import app.text.TextFormatter;

/**
 * All members are static, so the class acts as one process-wide sync state shared by every room.
 */
public class ChatSync {
    /**
     * Registered callbacks. Every read and write synchronizes on this Vector, so a notify pass and
     * an add or remove from another thread never interleave.
     */
    private static Vector<ChangeCallback> listeners = new Vector<ChangeCallback>();
    /**
     * Maps roomID plus "_msg", "_data" or "_delete" to the Query attached for that room. The
     * presence of a key is how the class tells whether a room is already synced, and the stored
     * Query is what gets detached later.
     */
    private static HashMap<String, Object> listenerRefs = new HashMap<String, Object>();
    /**
     * Application context rather than an Activity, set by addSync and addListener and passed to
     * ChatDatabase, ChatNotifier and PushNotifier from inside the listeners.
     */
    private static Context appContext;

    /**
     * Start of the local day seven days ago, shared by all rooms, 0 until the first delete query
     * is attached and overwritten each time a room gets one. Messages whose tm is at or below it
     * are stored but not announced.
     */
    private static long deleteCutoff = 0;
    /**
     * Per room, the lastMsgTime its current message query was started at, so addSync can tell when
     * the start point has moved.
     */
    private static HashMap<String,Long> lastTimestamps = new HashMap<String,Long>();

    // Removes the messages returned by the cutoff query
    private static com.google.firebase.database.ValueEventListener deleteListener = new com.google.firebase.database.ValueEventListener() {
        // Cancellation of the purge query is ignored.
        @Override public void onCancelled(com.google.firebase.database.DatabaseError error) {}
        @Override public void onDataChange(DataSnapshot snapshot) {
            try {
                if (snapshot.exists()) {
                    for (DataSnapshot child : snapshot.getChildren()) {
                        long timestamp = SyncUtils.getLong(child,"ts",0);
                        long timeserver = SyncUtils.getLong(child,"tm",0);
                        DatabaseReference ref = child.getRef();
                        // Only entries carrying both a positive ts and a positive tm are removed.
                        // Because the query uses limitToFirst(1), each event holds at most the
                        // oldest entry; removing it changes the query result, so the listener
                        // fires again with the next oldest until no entry at or below the cutoff
                        // remains.
                        if (timestamp > 0 && timeserver > 0) {
                            ref.removeValue();
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    };

    private static com.google.firebase.database.ValueEventListener dataListener = new com.google.firebase.database.ValueEventListener() {
        // Cancellation of a room metadata query is forwarded to every callback as onCanceled.
        @Override public void onCancelled(com.google.firebase.database.DatabaseError error) {
            try {
                dispatchCanceled();
            } catch (Exception e) {
            }
        }

        @Override
        public void onDataChange(DataSnapshot snapshot) {
            try {
                ChatNotifier.getActiveInstance(appContext);
                ArrayList<String> uids = new ArrayList<String>();
                ChatDatabase db = ChatDatabase.getInstance(appContext);
                // The data node sits directly under the room node, so its parent's key is the room
                // id.
                String roomId = snapshot.getRef().getParent().getKey();
                String namaRoom = "";
                String deskripsiRoom = "";
                String channelRoom = "";
                String linkRoom = "";
                // A null value means the data node is absent or was deleted. The name is then
                // written as "" and the other fields keep their "" defaults, so the local room
                // record is cleared rather than left stale.
                if (snapshot.getValue() != null) {
                    namaRoom = SyncUtils.getString(snapshot,"na","");
                    db.setRoomName(roomId,namaRoom);
                    if (snapshot.hasChild("uids")) {
                        for (DataSnapshot userSnapshot : snapshot.child("uids").getChildren()) {
                            String uid = userSnapshot.getKey();
                            // Empty keys are skipped so they never enter the member list.
                            if (!uid.equals("")) {
                                uids.add(uid);
                            }
                        }
                    }
                    deskripsiRoom = SyncUtils.getString(snapshot,"de","");
                    channelRoom = SyncUtils.getString(snapshot,"ch","");
                    linkRoom = SyncUtils.getString(snapshot,"li","");
                } else {
                    namaRoom = "";
                    db.setRoomName(roomId,namaRoom);
                }
                // These run on both branches, so a field missing from the snapshot overwrites the
                // stored value with "", and an absent uids child stores an empty member list.
                db.setRoomDescription(roomId,deskripsiRoom);
                db.setRoomChannel(roomId,channelRoom);
                db.setRoomLink(roomId,linkRoom);
                db.setRoomMembers(roomId,uids);
                notifyDataChanged(roomId);
            } catch (Exception e) {
                // A failure still notifies, but with an empty room id, so callbacks must tolerate
                // "".
                notifyDataChanged("");
            }
        }
    };

    /**
     * Attaches any of the three per-room queries that is missing and subscribes to the room's
     * messaging topic. Repeat calls for a synced room add nothing, except that a changed
     * lastMsgTime replaces the message query. Errors are swallowed.
     */
    public static void addSync(Context context, String roomID, long lastMsgTime) {
        try {
            SyncUtils.init(context);
            appContext = context.getApplicationContext();

            // If the room was synced from a different lastMsgTime, the old message query is
            // detached first so the block below re-creates it from the new start. For example,
            // with 1000 stored and 2000 passed, the tm >= 1000 query is removed and a tm >= 2000
            // one is attached.
            if (lastTimestamps.containsKey(roomID)) {
                if (lastTimestamps.get(roomID) != lastMsgTime) {
                    Query query = (Query)listenerRefs.get(roomID + "_msg");
                    if (query != null) {
                        query.keepSynced(false);
                        query.removeEventListener(messageListener);
                        listenerRefs.remove(roomID + "_msg");
                    }
                }
            }
            if (!listenerRefs.containsKey(roomID + "_msg")) {
                // startAt on tm delivers only messages whose server time is at or after
                // lastMsgTime, including one equal to it. keepSynced keeps the query cached even
                // when nothing in the UI observes it.
                Query query = DatabasePaths.getMessagesRef(roomID)
                        .orderByChild("tm").startAt(lastMsgTime);
                query.addChildEventListener(messageListener);
                query.keepSynced(true);
                listenerRefs.put(roomID + "_msg", query);
                // The start time is recorded only when a query is actually attached, which keeps
                // it in step with listenerRefs.
                lastTimestamps.put(roomID, lastMsgTime);
            }
            if (!listenerRefs.containsKey(roomID + "_data")) {
                Query query = DatabasePaths.getDataRef(roomID).orderByKey();
                query.addValueEventListener(dataListener);
                query.keepSynced(true);
                listenerRefs.put(roomID + "_data", query);
            }
            if (!listenerRefs.containsKey(roomID + "_delete")) {
                // Recomputed for each newly synced room, so the shared cutoff moves forward as
                // days pass and rooms are added.
                deleteCutoff = ChatSync.daysAgoMillis(7);
                // Selects entries whose ts is at or below the cutoff, oldest first and one at a
                // time; deleteListener does the removal.
                Query query = DatabasePaths.getMessagesRef(roomID).orderByChild("ts").endAt(deleteCutoff).limitToFirst(1);
                query.addValueEventListener(deleteListener);
                query.keepSynced(true);
                listenerRefs.put(roomID + "_delete", query);
            }
            // The topic is named after the room id. The success handler is empty and failures are
            // not observed.
            FirebaseMessaging.getInstance().subscribeToTopic(roomID)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void unused) {
                        }
                    });
        } catch (Exception e) {
        }
    }

    /**
     * Detaches each of the room's three queries that is present, turns off keepSynced and drops
     * its key, so a later addSync can attach fresh ones. Missing keys are skipped, and
     * lastTimestamps is left as it is.
     */
    public static void removeListeners(String roomID) {
        try {
            if (listenerRefs.containsKey(roomID + "_msg")) {
                Query query = (Query)listenerRefs.get(roomID + "_msg");
                query.keepSynced(false);
                query.removeEventListener(messageListener);
                listenerRefs.remove(roomID + "_msg");
            }
            if (listenerRefs.containsKey(roomID + "_data")) {
                Query query = (Query)listenerRefs.get(roomID + "_data");
                query.keepSynced(false);
                query.removeEventListener(dataListener);
                listenerRefs.remove(roomID + "_data");
            }
            if (listenerRefs.containsKey(roomID + "_delete")) {
                Query query = (Query)listenerRefs.get(roomID + "_delete");
                query.keepSynced(false);
                query.removeEventListener(deleteListener);
                listenerRefs.remove(roomID + "_delete");
            }
            // Leaves the room's messaging topic; the result is not checked.
            FirebaseMessaging.getInstance().unsubscribeFromTopic(roomID)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void unused) {
                        }
                    });
        } catch (Exception e) {
        }
    }

    /**
     * Makes the synced rooms match roomIDs: rooms that are synced but not listed are torn down,
     * and listed rooms that are not yet synced are added. lastChatTimes must run parallel to
     * roomIDs, be at least as long and hold no nulls, or get or unboxing throws out of this
     * method, which has no catch.
     */
    public static void syncRooms(
            Context context,
            ArrayList<String> roomIDs,
            ArrayList<Long> lastChatTimes
    ) {
        // Removals are collected first because removeListeners edits listenerRefs, which would
        // break this iterator.
        ArrayList<String> removed = new ArrayList<String>();
        for (Iterator<HashMap.Entry<String,Object>> it = listenerRefs.entrySet().iterator(); it.hasNext(); ) {
            HashMap.Entry<String,Object> entry = it.next();
            String key = entry.getKey();
            if (key.endsWith("_data")) {
                // The "_data" key marks a synced room; 5 is the length of "_data", so "abc_data"
                // yields "abc".
                String roomID = key.substring(0, key.length() - 5);
                if (roomIDs.indexOf(roomID) < 0) {
                    removed.add(roomID);
                }
            }
        }
        for (String roomID : removed) {
            removeListeners(roomID);
        }
        for (int i = 0; i < roomIDs.size(); i++) {
            String roomID = roomIDs.get(i);
            long lastMsgTime = lastChatTimes.get(i);
            // Only rooms lacking a data query reach addSync, so a room that is already synced
            // keeps its existing message query even if its time changed.
            if (!listenerRefs.containsKey(roomID + "_data")) {
                addSync(context, roomID, lastMsgTime);
            }
        }
    }

    /**
     * Registers a callback for all rooms; the same object is held at most once. Also sets
     * appContext.
     */
    public static void addListener(Context context, ChangeCallback listener) {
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
     * Handles entries under a room's message node. A non-negative ki is a chat message to store or
     * refresh locally. A negative ki is a control entry that is routed to the onChild callbacks
     * or, on add only, shown as a push notification.
     */
    private static com.google.firebase.database.ChildEventListener messageListener = new com.google.firebase.database.ChildEventListener() {
        @Override public void onCancelled(com.google.firebase.database.DatabaseError error) {
        }

        @Override public void onChildAdded(DataSnapshot snapshot, String prevChildKey) {
            ChatNotifier chatnotifier = ChatNotifier.getActiveInstance(appContext);
            try {
                // Message entries sit two levels under the room node, room then message container
                // then message, hence the two getParent calls.
                String roomId = snapshot.getRef().getParent().getParent().getKey();
                String idmsgx = snapshot.getKey();
                Message msgx = new Message(roomId);
                msgx.idMsg = idmsgx;

                // A missing ki reads as 0, so an entry without it is handled as a regular message.
                int ki = SyncUtils.getInt(snapshot,"ki",0);
                if (ki >= 0) {
                    // Looks up the local copy by the room and message id set on msgx.
                    Message msgy = chatnotifier.findMessage(appContext,msgx);
                    boolean stored = false;
                    boolean added = false;
                    if (msgy == null) {
                        msgx.idSender = SyncUtils.getString(snapshot,"se","");
                        String tx = SyncUtils.getString(snapshot,"tx","");
                        msgx.text = TextFormatter.formatIncoming(msgx.idSender, tx);
                        if (snapshot.hasChild("re")) {
                            Map<String, String> rdr = new HashMap<String, String>();
                            for (DataSnapshot x : snapshot.child("re").getChildren()) {
                                // Each reader value is stored as the decimal string of its int, or
                                // "0" when it cannot be read.
                                rdr.put(x.getKey(),String.valueOf(SyncUtils.getInt(x,0)));
                            }
                            msgx.setReader(rdr);
                        }
                        String tt = SyncUtils.getString(snapshot,"tt","");
                        msgx.setAttach(tt);
                        msgx.timestamp = SyncUtils.getLong(snapshot,"ts",0);
                        msgx.timeserver = SyncUtils.getLong(snapshot,"tm",0);
                        // storeMessage's result decides whether callbacks see the message as new.
                        stored = chatnotifier.storeMessage(appContext, msgx,true);
                        added = true;
                    } else {
                        if (snapshot.hasChild("re")) {
                            Map<String, String> rdr = new HashMap<String, String>();
                            for (DataSnapshot x : snapshot.child("re").getChildren()) {
                                rdr.put(x.getKey(),String.valueOf(SyncUtils.getInt(x,0)));
                            }
                            msgy.setReader(rdr);
                        }
                        msgy.timeserver = SyncUtils.getLong(snapshot,"tm",0);
                        chatnotifier.updateMessage(appContext, msgy);
                        stored = true;
                    }
                    Message msgz = msgy != null ? msgy : msgx;
                    // Compares server time against the shared cutoff, so a message older than
                    // midnight seven days ago is saved but not announced. A tm of 0 never passes;
                    // before the first delete query the cutoff is 0, so any positive tm passes.
                    if (msgz.timeserver > deleteCutoff) {
                        // new_Msg is true only when the entry was built from the snapshot here and
                        // storeMessage accepted it; refreshes of known messages pass false.
                        notifyMessage(msgx.idRoom, added && stored, msgz);
                    }
                } else {
                    // Negative kinds are control entries, not chat messages
                    switch (ki) {
                        case -10002: {
                            String email = AuthManager.getUserEmail();
                            // Acted on only when the entry's key equals the signed-in user's
                            // email.
                            if (email.equals(idmsgx)) {
                                String uid = SyncUtils.getString(snapshot,"em","");
                                String displayName = SyncUtils.getString(snapshot,"ds","");
                                // Both em and ds must be non-empty before any of the three control
                                // kinds notifies.
                                if (!uid.equals("") && !displayName.equals("")) {
                                    notifyChildAdded(roomId, idmsgx, uid, displayName);
                                    DatabaseReference msgRef = snapshot.getRef();
                                    // The entry is deleted after notifying so it is handled once;
                                    // its removal then also arrives at onChildRemoved.
                                    msgRef.removeValue();
                                }
                            }
                        }
                        break;
                        case -10001: {
                            String uid = SyncUtils.getString(snapshot,"em","");
                            String displayName = SyncUtils.getString(snapshot,"ds","");
                            if (!uid.equals("") && !displayName.equals("")) {
                                notifyChildChanged(roomId, idmsgx, uid, displayName);
                            }
                        }
                        break;
                        case -10000: {
                            String uid = SyncUtils.getString(snapshot,"em","");
                            String displayName = SyncUtils.getString(snapshot,"ds","");
                            if (!uid.equals("") && !displayName.equals("")) {
                                notifyChildRemoved(roomId, idmsgx, uid, displayName);
                            }
                        }
                        break;
                        // For any other negative kind, a local message with the same id is dropped
                        // and the entry is shown as a push notification built from its tx, se, ts
                        // and tm.
                        default: {
                            Message msgy = chatnotifier.findMessage(appContext,msgx);
                            if (msgy != null) {
                                chatnotifier.removeMessage(appContext, roomId, idmsgx);
                            }
                            PushPayload pushInfo = new PushPayload();
                            pushInfo.kind = ki;
                            String tx = SyncUtils.getString(snapshot,"tx","");
                            pushInfo.text = TextFormatter.formatIncoming(SyncUtils.getString(snapshot,"se",""), tx);
                            pushInfo.timestamp = SyncUtils.getLong(snapshot,"ts",0);
                            pushInfo.timeserver = SyncUtils.getLong(snapshot,"tm",0);
                            PushNotifier.show(appContext, pushInfo);
                        }
                        break;
                    }
                }
            } catch (Exception e) {
            }
        }

        // Mirrors onChildAdded for regular messages and the three control kinds, so a server-time
        // stamp or reader change on a known message refreshes it, and an unknown message arriving
        // here is stored as new.
        @Override public void onChildChanged(DataSnapshot snapshot, String prevChildKey) {
            ChatNotifier chatnotifier = ChatNotifier.getActiveInstance(appContext);
            try {
                String roomId = snapshot.getRef().getParent().getParent().getKey();
                String idmsgx = snapshot.getKey();
                Message msgx = new Message(roomId);
                msgx.idMsg = idmsgx;

                int ki = SyncUtils.getInt(snapshot,"ki",0);
                if (ki >= 0) {
                    Message msgy = chatnotifier.findMessage(appContext,msgx);
                    boolean stored = false;
                    boolean added = false;
                    if (msgy == null) {
                        msgx.idSender = SyncUtils.getString(snapshot,"se","");
                        String tx = SyncUtils.getString(snapshot,"tx","");
                        msgx.text = TextFormatter.formatIncoming(msgx.idSender, tx);
                        if (snapshot.hasChild("re")) {
                            Map<String, String> rdr = new HashMap<String, String>();
                            for (DataSnapshot x : snapshot.child("re").getChildren()) {
                                rdr.put(x.getKey(),String.valueOf(SyncUtils.getInt(x,0)));
                            }
                            msgx.setReader(rdr);
                        }
                        String tt = SyncUtils.getString(snapshot,"tt","");
                        msgx.setAttach(tt);
                        msgx.timestamp = SyncUtils.getLong(snapshot,"ts",0);
                        msgx.timeserver = SyncUtils.getLong(snapshot,"tm",0);
                        stored = chatnotifier.storeMessage(appContext, msgx, true);
                        added = true;
                    } else {
                        if (snapshot.hasChild("re")) {
                            Map<String, String> rdr = new HashMap<String, String>();
                            for (DataSnapshot x : snapshot.child("re").getChildren()) {
                                rdr.put(x.getKey(),String.valueOf(SyncUtils.getInt(x,0)));
                            }
                            msgy.setReader(rdr);
                        }
                        msgy.timeserver = SyncUtils.getLong(snapshot,"tm",0);
                        chatnotifier.updateMessage(appContext, msgy);
                        stored = true;
                    }
                    Message msgz = msgy != null ? msgy : msgx;
                    if (msgz.timeserver > deleteCutoff) {
                        notifyMessage(msgx.idRoom, added && stored, msgz);
                    }
                } else {
                    switch (ki) {
                        case -10002: {
                            String email = AuthManager.getUserEmail();
                            if (email.equals(idmsgx)) {
                                String uid = SyncUtils.getString(snapshot,"em","");
                                String displayName = SyncUtils.getString(snapshot,"ds","");
                                if (!uid.equals("") && !displayName.equals("")) {
                                    notifyChildAdded(roomId, idmsgx, uid, displayName);
                                    DatabaseReference msgRef = snapshot.getRef();
                                    msgRef.removeValue();
                                }
                            }
                        }
                        break;
                        case -10001: {
                            String uid = SyncUtils.getString(snapshot,"em","");
                            String displayName = SyncUtils.getString(snapshot,"ds","");
                            if (!uid.equals("") && !displayName.equals("")) {
                                notifyChildChanged(roomId, idmsgx, uid, displayName);
                            }
                        }
                        break;
                        case -10000: {
                            String uid = SyncUtils.getString(snapshot,"em","");
                            String displayName = SyncUtils.getString(snapshot,"ds","");
                            if (!uid.equals("") && !displayName.equals("")) {
                                notifyChildRemoved(roomId, idmsgx, uid, displayName);
                            }
                        }
                        break;
                        // Unlike onChildAdded, unrecognized negative kinds are ignored on change,
                        // so push notifications come only from additions.
                        default:
                        break;
                    }
                }
            } catch (Exception e) {
            }
        }

        // Moves are ignored.
        @Override public void onChildMoved(DataSnapshot snapshot, String prevChildKey) {
        }

        // Drops the local copy of any entry removed on the server, including consumed control
        // entries and purged entries that fall inside this room's tm query.
        @Override public void onChildRemoved(DataSnapshot snapshot) {
            ChatNotifier chatnotifier = ChatNotifier.getActiveInstance(appContext);
            try {
                String roomId = snapshot.getRef().getParent().getParent().getKey();
                String idmsgx = snapshot.getKey();
                chatnotifier.removeMessage(appContext, roomId, idmsgx);
            } catch (Exception e) {
            }
        }
    };

    /**
     * Package-level entry point for reporting a cancellation to every callback.
     */
    static void dispatchCanceled() {
        notifyCanceled();
    }

    /**
     * Each notify method walks the callbacks while holding the Vector's lock, so another thread
     * calling addListener or removeListener waits until the pass ends. An exception from one
     * callback ends the pass and is swallowed, so later callbacks miss that event.
     */
    private static void notifyReady() {
        try {
            synchronized (listeners) {
                Enumeration<ChangeCallback> elements = listeners.elements();
                while (elements.hasMoreElements()) {
                    elements.nextElement().onReady();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Called for regular messages only; new_Msg separates a newly stored message from a refresh.
     */
    private static void notifyMessage(String roomID, boolean new_Msg, Message message) {
        try {
            synchronized (listeners) {
                Enumeration<ChangeCallback> elements = listeners.elements();
                while (elements.hasMoreElements()) {
                    elements.nextElement().onMessage(roomID, new_Msg, message);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Called with the room id after its metadata is written, or with "" when handling failed.
     */
    private static void notifyDataChanged(String roomID) {
        try {
            synchronized (listeners) {
                Enumeration<ChangeCallback> elements = listeners.elements();
                while (elements.hasMoreElements()) {
                    elements.nextElement().onDataChanged(roomID);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * uploadValues and sendMessage call this after notifyReady, once their write succeeds, fails
     * or throws.
     */
    private static void notifyDone() {
        try {
            synchronized (listeners) {
                Enumeration<ChangeCallback> elements = listeners.elements();
                while (elements.hasMoreElements()) {
                    elements.nextElement().onDone();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Receives the em and ds values of a ki -10000 control entry.
     */
    private static void notifyChildRemoved(String roomID, String childKey, String uidNonaktif, String displayName) {
        try {
            synchronized (listeners) {
                Enumeration<ChangeCallback> elements = listeners.elements();
                while (elements.hasMoreElements()) {
                    elements.nextElement().onChildRemoved(roomID, childKey, uidNonaktif, displayName);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reached only through dispatchCanceled.
     */
    private static void notifyCanceled() {
        try {
            synchronized (listeners) {
                Enumeration<ChangeCallback> elements = listeners.elements();
                while (elements.hasMoreElements()) {
                    elements.nextElement().onCanceled();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Receives ki -10002 entries whose key is the current user's email.
     */
    private static void notifyChildAdded(String roomID, String childKey, String uidAktif, String displayName) {
        try {
            synchronized (listeners) {
                Enumeration<ChangeCallback> elements = listeners.elements();
                while (elements.hasMoreElements()) {
                    elements.nextElement().onChildAdded(roomID, childKey, uidAktif, displayName);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Receives ki -10001 control entries.
     */
    private static void notifyChildChanged(String roomID, String childKey, String uidAktifKembali, String displayName) {
        try {
            synchronized (listeners) {
                Enumeration<ChangeCallback> elements = listeners.elements();
                while (elements.hasMoreElements()) {
                    elements.nextElement().onChildChanged(roomID, childKey, uidAktifKembali, displayName);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Removing a callback that was never added leaves the list unchanged.
     */
    public static void removeListener(ChangeCallback listener) {
        try {
            synchronized (listeners) {
                listeners.remove(listener);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Applies a caller-built map of root-relative paths in one updateChildren call, which Firebase
     * applies atomically. task may be null, and callbacks get onReady before the write and onDone
     * after it.
     */
    public static void uploadValues(
            Map<String, Object> bagian,
            ImageUploadCallback task) {
        try {
            notifyReady();
            // An empty map skips the network and reports success at once.
            if (bagian.size() > 0) {
                FirebaseDatabase.getInstance()
                        .getReference()
                        .updateChildren(bagian)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void unused) {
                                if (task != null) task.onSuccess();
                                notifyDone();
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                if (task != null) task.onFailure();
                                notifyDone();
                            }
                        });
            } else {
                if (task != null) task.onSuccess();
                notifyDone();
            }
        } catch (Exception e) {
            // A throw before the write is registered is reported as a failure.
            if (task != null) task.onFailure();
            notifyDone();
        }
    }

    /**
     * Deletes the child keyed by email under the room's "ms" node by mapping its path to null in
     * updateChildren. task may be null, and no onReady or onDone is sent.
     */
    public static void deleteRoom(String roomID, String email, ImageUploadCallback task) {
        try {
            Map<String, Object> refupdate = new HashMap<String, Object>();
            String refku = DatabasePaths.getRoomPath(roomID) + "ms" + '/' +
                    email + '/';
            refupdate.put(refku, null);
            FirebaseDatabase.getInstance()
                    .getReference()
                    .updateChildren(refupdate)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void unused) {
                            if (task != null) task.onSuccess();
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            if (task != null) task.onFailure();
                        }
                    });
        } catch (Exception e) {
            if (task != null) task.onFailure();
        }
    }

    /**
     * Writes se, ki, tx, ts, tm and the sender's reader entry together in one updateChildren call.
     * tm is ServerValue.TIMESTAMP, which the server stamps with its own time.
     */
    public static void sendMessage(Message message, ImageUploadCallback task) {
        try {
            notifyReady();
            Map<String, Object> output = new HashMap<String, Object>();
            // Uses the same room, "ms", message id layout that messageListener reads and that
            // addReaderEntry writes under.
            String refku = DatabasePaths.getRoomPath(message.idRoom) + "ms" + '/' +
                    message.idMsg + '/';
            output.put(refku + "se", message.idSender);
            // Text goes through formatOutgoing here and through formatIncoming when it is read
            // back.
            String tx = TextFormatter.formatOutgoing(message.idSender, message.text);
            // ki 0 marks a regular message, matching the ki >= 0 branch in messageListener.
            output.put(refku + "ki", 0);
            output.put(refku + "tx", tx);
            output.put(refku + "ts", message.timestamp);
            output.put(refku + "tm", ServerValue.TIMESTAMP);

            String email = message.idSender;
            // The sender is recorded as a reader of its own message with the value 3, the same
            // value addReaderEntry writes.
            output.put(refku + "re/" + email, 3);

            // One updateChildren call, so the entry never appears with only some of these fields.
            FirebaseDatabase.getInstance()
                    .getReference()
                    .updateChildren(output)
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void unused) {
                            if (task != null) task.onSuccess();
                            notifyDone();
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            if (task != null) task.onFailure();
                            notifyDone();
                        }
                    });
        } catch (Exception e) {
            if (task != null) task.onFailure();
            notifyDone();
        }
    }

    /**
     * Writes displayName under the room's "da/na". task is called without a null check, so it must
     * not be null.
     */
    public static void updateUserName(
            String roomID,
            String displayName,
            TaskCallback task) {
        String reflocation = DatabasePaths.getRoomPath(roomID) + "da/na";
        FirebaseDatabase.getInstance()
                .getReference(reflocation)
                .setValue(displayName)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void unused) {
                        task.onSuccess();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        task.onFailure();
                    }
                });
    }

    /**
     * Goes back the given number of calendar days from now, then zeroes the HOUR_OF_DAY, MINUTE, SECOND
     * and MILLISECOND fields. For example, days = 7 called at 09:30 gives 00:00:00.000 on the
     * local clock seven days earlier.
     */
    public static long daysAgoMillis(int days) {
        Date dateObj = new Date();

        Calendar calobject = Calendar.getInstance();
        calobject.setTime(dateObj);
        // Adding negative days to DAY_OF_MONTH rolls back across month and year boundaries, so
        // days = 7 on the 3rd lands on a day of the previous month.
        calobject.add(Calendar.DAY_OF_MONTH, -days);
        calobject.set(Calendar.HOUR_OF_DAY, 0);
        calobject.set(Calendar.MINUTE, 0);
        calobject.set(Calendar.SECOND, 0);
        calobject.set(Calendar.MILLISECOND, 0);

        return calobject.getTimeInMillis();
    }

    /**
     * Only adds the path and value to the caller's map; nothing is written until that map is
     * passed to an update such as uploadValues.
     */
    public static void addReaderEntry(Map<String, Object> fields, String roomID, String idMsg, String idReader) {
        fields.put(DatabasePaths.getRoomPath(roomID) + "ms" + '/' +
                idMsg + "/re" + '/' + idReader, 3);
    }

    /**
     * push() generates a fresh unique key locally without writing anything, so each call returns a
     * different value.
     */
    public static String getCurrentUserId() {
        return FirebaseDatabase.getInstance()
                .getReference()
                .push()
                .getKey();
    }
}
