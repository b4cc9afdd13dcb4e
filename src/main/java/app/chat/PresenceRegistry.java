/*
 * Mirrors the signed-in user's Firebase node into ChatDatabase and broadcasts each change to the
 * registered PresenceListeners, while separately keeping the user's online status in step with the
 * client connection. The first register call attaches one shared value listener and unregister
 * detaches it once the listener vector empties; every snapshot is parsed, written to ChatDatabase,
 * and passed on with the last-read time for each name. watchConnection and unregisterConnected
 * manage a second listener on .info/connected. writeName updates the name field and reports
 * through a callback, or to the listeners when none is given. All state is static, and register
 * must run before snapshots arrive because it sets appContext.
 */
package app.chat;

import android.content.Context;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import app.data.ChatDatabase;
import app.message.Member;
import app.sync.AuthManager;
import app.sync.SyncUtils;

/**
 * 현재 사용자를 대변하는 저장소(FireBase) 노드의 변화를 감지하여 로컬DB에 반영하고 리스너들에게 통지하는 클래스.
 * <ul>
 *     <li>현재 사용자 노드의 변화 감지 및 로컬DB 갱신</li>
 *     <li>등록된 리스너들에게 변화 통지</li>
 *     <li>접속 상태(.info/connected) 감시</li>
 * </ul>
 */
public class PresenceRegistry {

    /**
     * Set on every register call; the data listener uses it to reach ChatDatabase.
     */
    static private Context appContext;
    /**
     * Every add, remove and broadcast runs inside synchronized(listeners), so a broadcast never
     * sees registration happen partway through.
     */
    static private Vector<PresenceListener> listeners = new Vector<>();
    /**
     * Paired with connectedRef; both are null while the connection is not being watched.
     */
    static private com.google.firebase.database.ValueEventListener connectedListener;
    static private com.google.firebase.database.DatabaseReference connectedRef;
    /**
     * Non-null exactly while dataListener is attached, so register and unregister use it as the
     * attached flag.
     */
    private static com.google.firebase.database.DatabaseReference dataRef = null;

    /** 현재 사용자 데이터에 대한 리스너 객체*/
    private static com.google.firebase.database.ValueEventListener dataListener = new com.google.firebase.database.ValueEventListener () {
        /**
         * Listener가 취소되었다는 이벤트를 처리한다.
         */
        @Override
        public void onCancelled (com.google.firebase.database.DatabaseError error) {
            try {

                // Errors raised by listeners are swallowed here, so cancellation never propagates
                // back into Firebase.
                notifyCanceled();

            } catch (Exception e) {
            }
        }

        /**
         * 실시간 DB에서 현재 사용자 데이터의 변화에 대한 이벤트를 처리한다.
         */
        @Override
        public void onDataChange (com.google.firebase.database.DataSnapshot dataSnapshot) {
            try {

                // members goes to ChatDatabase, names and lastReads are parallel lists for
                // listeners, and chatNames feeds both.
                final ArrayList<Member> members = new ArrayList<> ();
                final ArrayList<String> names = new ArrayList<>();
                final ArrayList<Long> lastReads = new ArrayList<>();
                final ArrayList<String> chatNames = new ArrayList<>();
                ChatDatabase chatDatabase = ChatDatabase.getInstance (appContext.getApplicationContext());

                // When getValue() is null, the name becomes "", the kind becomes 0, and members and chat
                // names are saved as empty lists.
                if (dataSnapshot.getValue() != null) {

                    String name = SyncUtils.getString (dataSnapshot, "na", "");
                    int kind = SyncUtils.getInt (dataSnapshot, "ki", 0);

                    // Each "cr" child's key is a member name and a value of 1 means online, so
                    // {a:1, b:0} gives members a (online) and b (offline) of kind 0, added to both
                    // names and chatNames.
                    if (dataSnapshot.child ("cr").exists()) for (com.google.firebase.database.DataSnapshot item : dataSnapshot.child("cr").getChildren()) {

                        String memberName = item.getKey();
                        boolean online = SyncUtils.getInt (item, 0) == 1;
                        members.add (new Member (memberName, online, 0));
                        names.add (memberName);
                        chatNames.add (memberName);
                    }

                    // "gr" members are stored with kind 1 and go into names but not chatNames.
                    if (dataSnapshot.child ("gr").exists()) for (com.google.firebase.database.DataSnapshot item : dataSnapshot.child("gr").getChildren()) {

                        String memberName = item.getKey();
                        boolean online = SyncUtils.getInt (item, 0) == 1;
                        members.add (new Member (memberName, online, 1));
                        names.add (memberName);
                    }

                    // "fr" keys only extend chatNames; they create no Member and get no last-read
                    // entry.
                    if (dataSnapshot.child ("fr").exists()) for (com.google.firebase.database.DataSnapshot item : dataSnapshot.child("fr").getChildren()) {

                        String memberName = item.getKey();
                        chatNames.add (memberName);
                    }

                    // For kind 0 the user's own email is appended last to members (offline, kind
                    // 0) and to names, but not to chatNames.
                    if (kind == 0) {

                        members.add(new Member(AuthManager.getUserEmail(), false, 0));
                        names.add(AuthManager.getUserEmail());
                    }

                    chatDatabase.setName(name);
                    chatDatabase.setKind(kind);

                } else {

                    chatDatabase.setName("");
                    chatDatabase.setKind(0);
                }

                // Written in both branches, so a deleted user node clears the stored members and
                // chat names.
                chatDatabase.setMembers (members);
                chatDatabase.setChatNames (chatNames);

                // Index i of lastReads pairs with index i of names; for names [a, b, me] the lists
                // become [last(a), last(b), last(me)].
                for (String name : names) {

                    lastReads.add (chatDatabase.getLastRead(name));
                }

                notifyDataLoaded (names, lastReads, chatNames);

            } catch (Exception e) {

                // Any parse or storage error still reaches listeners, as three empty lists;
                // ChatDatabase may already hold part of the new data.
                notifyDataLoaded (new ArrayList<String>(), new ArrayList<Long>(), new ArrayList<String>());
            }
        }
    };

    /**
     * 리스너들에게 중지 이벤트 통보
     */
    static void notifyCanceled() {

        // Package-level entry point that sends onCanceled to every listener.
        notifyCancelledAll();
    }

    /**
     * 리스너들에게 오류 이벤트 통보
     */
    static void notifyError() {

        // Sends onError to every listener; writeName uses it when no callback is supplied.
        notifyFailed();
    }

    /**
     * 리스너들에게 리셋 이벤트 통보
     */
    private static void notifyReset() {
        try {

            // The catch sits outside the loop, so a listener that throws ends delivery to the
            // listeners after it.
            synchronized (listeners) {

                Enumeration<PresenceListener> listenersElements = listeners.elements();
                while (listenersElements.hasMoreElements()) {

                    listenersElements.nextElement().onReset();
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * 리스너들에게 데이터 로드 이벤트 통보
     */
    private static void notifyDataLoaded(ArrayList<String> names, ArrayList<Long> lastReads, ArrayList<String> chatNames) {
        try {

            synchronized (listeners) {

                Enumeration<PresenceListener> listenersElement = listeners.elements();
                while (listenersElement.hasMoreElements()) {

                    listenersElement.nextElement().onDataLoaded(names, lastReads, chatNames);
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * 리스너들에게 오류 이벤트 통보
     */
    private static void notifyFailed() {
        try {

            synchronized (listeners) {

                Enumeration<PresenceListener> listenersElement = listeners.elements();
                while (listenersElement.hasMoreElements()) {

                    listenersElement.nextElement().onError();
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * 리스너들에게 취소 이벤트 통보
     */
    private static void notifyCancelledAll() {
        try {

            synchronized (listeners) {

                Enumeration<PresenceListener> listenersElement = listeners.elements();
                while (listenersElement.hasMoreElements()) {

                    listenersElement.nextElement().onCanceled();
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * 변화를 통지받을 리스너를 등록시킨다.
     * @param context 컨텍스트
     * @param listener 사용자 관련 DB를 위한 이벤트 처리 리스너
     */
    public static void register (Context context, PresenceListener listener) {
        try {

            // Runs on every registration, not only the first.
            SyncUtils.init (context);

            appContext = context.getApplicationContext();

            synchronized (listeners) {

                // Registering the same listener twice leaves a single entry, so it is notified
                // once per event.
                if (listeners.contains (listener) == false) {

                    listeners.addElement (listener);
                }

                // Only the first registration attaches the listener; keepSynced(true) keeps this
                // node's local cache current for as long as it stays attached.
                if (dataRef == null) {

                    dataRef = DatabasePaths.getCurrentUserRef();
                    dataRef.addValueEventListener (dataListener);
                    dataRef.keepSynced (true);
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * 접속 상태(.info/connected)를 감시하는 리스너를 해제한다.
     */
    public static void unregisterConnected() {
        try {

            // After this both fields are null whether or not a listener had been attached.
            if (connectedRef != null && connectedListener != null) {

                connectedRef.removeEventListener (connectedListener);
            }

            connectedRef = null;
            connectedListener = null;

        } catch (Exception e) {
        }
    }

    /**
     * 실시간 데이터베이스의 현재 사용자 이름 필드에 이름을 저장한다.
     * @param name 이름
     * @param callback 결과를 받을 콜백 (없으면 리스너들에게 통보)
     */
    public static void writeName (final String name, final ImageUploadCallback callback) {
        try {

            // Listeners get onReset before the write is sent, ahead of any result.
            notifyReset();

            Map<String,Object> map = new HashMap<>();
            // A path key on the root reference updates only the "na" field and leaves the node's
            // other children untouched.
            map.put (DatabasePaths.getCurrentUserPath() + "na", name);

            com.google.firebase.database.FirebaseDatabase.getInstance().getReference().updateChildren (map).addOnSuccessListener (new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {

                    if (callback != null) {

                        callback.onSuccess ();

                    } else {

                        // With no callback, a successful write also reaches listeners as onError,
                        // matching the PresenceListener contract for this case.
                        notifyError();
                    }
                }
            }).addOnFailureListener (new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {

                    if (callback != null) {

                        callback.onFailure ();

                    } else {

                        notifyError();
                    }
                }
            });

        } catch (Exception e) {

            // A synchronous failure takes the same callback-or-listeners split; notifyFailed and
            // notifyError deliver the same onError broadcast.
            if (callback != null) {

                callback.onFailure ();

            } else {

                notifyFailed();
            }
        }
    }

    /**
     * 클라이언트 연결 상태 "connected" 필드를 감시하도록 리스너를 셋한다.
     */
    public static void watchConnection() {
        try {

            // Detaching any earlier listener first stops repeated calls from stacking listeners; a
            // failure here does not block the new setup.
            if (connectedRef != null && connectedListener != null) {

                connectedRef.removeEventListener (connectedListener);
            }

        } catch (Exception e) {
        }

        try {

            final com.google.firebase.database.FirebaseDatabase db = com.google.firebase.database.FirebaseDatabase.getInstance();

            connectedRef = db.getReference (".info/connected");

            // Both fields sit under the signed-in user's path: "cs" holds the live status and "on"
            // the time of the last disconnect.
            final com.google.firebase.database.DatabaseReference statusRef = db.getReference (DatabasePaths.getUserPath (AuthManager.getUserEmail()) + "cs");
            final com.google.firebase.database.DatabaseReference onRef = db.getReference (DatabasePaths.getUserPath (AuthManager.getUserEmail()) + "on");

            connectedListener = new com.google.firebase.database.ValueEventListener() {

                @Override
                public void onDataChange (com.google.firebase.database.DataSnapshot snapshot) {
                    try {

                        // A null value throws here and is swallowed, so nothing is written.
                        boolean connected = snapshot.getValue (Boolean.class).booleanValue();
                        if (connected) {

                            // The disconnect actions are queued before cs is set to true, so the
                            // server deletes cs and stamps on with its own time if the connection
                            // drops; they are queued again on each reconnect because they run once
                            // per disconnect.
                            statusRef.onDisconnect().removeValue();
                            onRef.onDisconnect().setValue (com.google.firebase.database.ServerValue.TIMESTAMP);
                            statusRef.setValue (true);
                        }

                    } catch (Exception e) {
                    }
                }

                @Override
                public void onCancelled (com.google.firebase.database.DatabaseError error) {

                    // Cancellation is only logged; connectedRef and connectedListener keep their
                    // values.
                    System.err.println ("Listener was cancelled at .info/connected");
                }
            };

            connectedRef.addValueEventListener (connectedListener);

        } catch (Exception e) {

            // Clearing both on a setup error leaves unregisterConnected and the next
            // watchConnection with nothing to detach.
            connectedRef = null;
            connectedListener = null;
        }
    }

    /**
     * 해당 리스너를 해제한다. 단, 더 이상 등록된 리스너가 없으면 데이터 리스너도 해제한다.
     * @param listener 해당 리스너
     */
    public static void unregister (PresenceListener listener) {
        try {

            synchronized (listeners) {

                // Removing a listener that was never registered changes nothing, but the empty
                // check below still runs.
                listeners.remove (listener);

                // When the last listener leaves, register's attach is undone, and resetting
                // dataRef to null lets the next register attach again.
                if (listeners.size() == 0) {

                    if (dataRef != null) {

                        dataRef.keepSynced (false);
                        dataRef.removeEventListener (dataListener);
                        dataRef = null;
                    }
                }
            }

        } catch (Exception e) {
        }
    }
}
