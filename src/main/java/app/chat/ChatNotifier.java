package app.chat;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.pelrelio.familychat.model.ParentAction;
import com.pelrelio.genio.R;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.WeakHashMap;

import app.common.SettingsStore;
import app.data.ChatDatabase;
import app.message.Member;
import app.message.Message;
import app.message.MessageDatabase;
import app.push.PushNotifier;
import app.push.PushPayload;
import app.sync.AuthListener;
import app.sync.AuthManager;

/**
 * Keeps the unread message count of each chat room and tells the room listeners of changes.
 * It runs the family chat's sync for the signed-in user (own profile and presence, rooms and their
 * messages, the other users) and stops it at sign-out; it stores the synced messages in
 * MessageDatabase, posts a notification for each new message of a room not on screen and turns
 * the control entries into the pending parent actions that the main menu and OtherParentActivity
 * read.
 */
public class ChatNotifier implements ChangeCallback, PresenceListener, DataListener, AuthListener {
    private static ChatNotifier instance = null;
    private static final HashMap<String, Integer> unreadCounts = new HashMap<>();
    /** The room on screen: null when no chat page is shown, "" for the room list. */
    private static String currentUserId = null;
    private final Vector<RoomListener> roomListeners = new Vector<>();
    /** Each chat page with the room it shows ("" = every room). */
    private final WeakHashMap<ChatSyncListener, String> listeners = new WeakHashMap<>();
    private final Context context;
    /** The user the sync runs for ("" while stopped). */
    private String user = "";

    private ChatNotifier(Context context) {
        this.context = context.getApplicationContext();
        AuthManager.addListener(this.context, this);
    }

    public static synchronized ChatNotifier getInstance(Context context) {
        if (instance == null) {
            instance = new ChatNotifier(context);
        }
        instance.start();
        return instance;
    }

    /** The running instance, or null while nobody is signed in. */
    public static ChatNotifier getActiveInstance(Context context) {
        return AuthManager.isLoggedIn() ? getInstance(context) : null;
    }

    public static int getTotalUnread() {
        int total = 0;
        synchronized (unreadCounts) {
            for (int count : unreadCounts.values()) {
                total += count;
            }
        }
        return total;
    }

    public static int getUnreadCount(String room) {
        synchronized (unreadCounts) {
            Integer count = unreadCounts.get(room);
            return count != null ? count : 0;
        }
    }

    public static void setCurrentUserId(String room) {
        currentUserId = room;
    }

    /** "HH:mm" for today, else "dd/MM HH:mm". */
    public static String formatTime(Timestamp time) {
        SimpleDateFormat day = new SimpleDateFormat("dd/MM", Locale.getDefault());
        String hour = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(time);
        return day.format(time).equals(day.format(new Date())) ? hour : day.format(time) + " " + hour;
    }

    /** Starts the sync for the signed-in user; a change of user stops the old one first. */
    private void start() {
        String me = AuthManager.getUserEmail();
        if (me.equals(user)) return;
        stop();
        if (me.equals("")) return;
        user = me;
        // The server keeps 7 days of messages; the local copies go with them.
        MessageDatabase.getInstance(context).deleteMessages(context, ChatSync.daysAgoMillis(7));
        countUnread();
        ChatSync.addListener(context, this);
        DatabaseWatcher.addListener(context, this);
        PresenceRegistry.register(context, this);
        PresenceRegistry.watchConnection();
    }

    private void stop() {
        if (user.equals("")) return;
        user = "";
        PresenceRegistry.unregister(this);
        PresenceRegistry.unregisterConnected();
        ChatSync.removeListener(this);
        DatabaseWatcher.removeListener(this);
        ChatSync.syncRooms(context, new ArrayList<String>(), new ArrayList<Long>());
        DatabaseWatcher.updateWatched(context, new ArrayList<String>());
    }

    public void addRoomListener(RoomListener listener) {
        if (!roomListeners.contains(listener)) {
            roomListeners.add(listener);
        }
    }

    public void removeRoomListener(RoomListener listener) {
        roomListeners.remove(listener);
    }

    /** The page hears of the room filter ("" = every room). */
    public void addListener(ChatSyncListener listener, String filter) {
        listeners.put(listener, filter);
    }

    public void removeListener(ChatSyncListener listener) {
        listeners.remove(listener);
    }

    /** The own rooms and groups. */
    public ArrayList<Member> getRooms() {
        return ChatDatabase.getInstance(context).getMembers();
    }

    // The local message store

    /** The stored copy of the message (same id), or null. */
    public Message findMessage(Context context, Message message) {
        ArrayList<Message> stored = MessageDatabase.getInstance(context).getRoomMessages(context, message.idRoom).get(message.idRoom);
        int index = stored != null ? stored.indexOf(message) : -1;
        return index >= 0 ? stored.get(index) : null;
    }

    /** count: the message may change the room's unread count. */
    public boolean storeMessage(Context context, Message message, boolean count) {
        boolean stored = MessageDatabase.getInstance(context).addMessage(message) >= 0;
        if (count) countUnread(message.idRoom);
        return stored;
    }

    public void updateMessage(Context context, Message message) {
        MessageDatabase.getInstance(context).updateMessageTimeserverAndReaders(message);
        countUnread(message.idRoom);
    }

    public void removeMessage(Context context, String room, String id) {
        MessageDatabase.getInstance(context).removeMessage(id);
        countUnread(room);
        notifyRoomChanged(room);
    }

    private void countUnread() {
        Map<String, ArrayList<Message>> rooms = MessageDatabase.getInstance(context).getAllMessagesByTimestamp(context);
        synchronized (unreadCounts) {
            unreadCounts.clear();
            for (Map.Entry<String, ArrayList<Message>> room : rooms.entrySet()) {
                unreadCounts.put(room.getKey(), unread(room.getValue()));
            }
        }
    }

    private void countUnread(String room) {
        ArrayList<Message> messages = MessageDatabase.getInstance(context).getRoomMessages(context, room).get(room);
        synchronized (unreadCounts) {
            unreadCounts.put(room, messages != null ? unread(messages) : 0);
        }
    }

    /** Messages of others the user has not read (no "re" entry of 3 for the user). */
    private int unread(List<Message> messages) {
        int count = 0;
        for (Message message : messages) {
            if (!message.idSender.equals(user) && message.getStateReader(user) != Message.STATE_RECEIVED_READ) count++;
        }
        return count;
    }

    // Notifications

    public void cancelNotification(int id) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
    }

    public void clearNotifications() {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    private void post(int kind, String text, Intent open) {
        PushPayload payload = new PushPayload();
        payload.kind = kind;
        payload.text = text;
        payload.timestamp = System.currentTimeMillis();
        PushNotifier.show(context, payload, open);
    }

    private void notifyRoomChanged(String room) {
        for (Map.Entry<ChatSyncListener, String> listener : new HashMap<>(listeners).entrySet()) {
            if (room.equals("") || listener.getValue().equals("") || listener.getValue().equals(room)) {
                listener.getKey().onRoomChanged(room);
            }
        }
        for (RoomListener listener : new Vector<>(roomListeners)) {
            listener.onChanged();
        }
    }

    /** The users whose names are shown: friends and the members of the own rooms. */
    private void watchUsers() {
        ChatDatabase db = ChatDatabase.getInstance(context);
        ArrayList<String> users = db.getFriendIds();
        for (Member room : db.getMembers()) {
            for (String member : db.getMembers(room.id)) {
                if (!users.contains(member)) users.add(member);
            }
        }
        DatabaseWatcher.updateWatched(context, users);
    }

    /** Stores the parent action of a control entry and posts its notification (id = kind). */
    private void pendingAction(String room, String key, String uid, String name, int kind, int text, String screen) {
        SettingsStore settings = SettingsStore.getInstance(context);
        String phone = settings.getHijoUidReverse(room);
        ParentAction action = new ParentAction(room, phone, uid, key, kind);
        if (kind == -10000) settings.setPlinkPending(action.toJson());
        if (kind == -10001) settings.setPunlinkPending(action.toJson());
        if (kind == -10002) settings.setChangeAdminPending(phone, action.toJson());
        Intent open = new Intent().setClassName(context, screen).putExtra("tag", action).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        post(kind, context.getString(text, name), open);
    }

    // ChangeCallback (ChatSync)

    @Override
    public void onReady() {
        for (ChatSyncListener listener : new ArrayList<>(listeners.keySet())) {
            listener.onReady();
        }
    }

    @Override
    public void onMessage(String roomID, boolean newMsg, Message message) {
        if (newMsg && !message.idSender.equals(user) && !roomID.equals(currentUserId)) {
            String name = ChatDatabase.getInstance(context).getDisplayName(message.idSender);
            Intent open = new Intent().setClassName(context, "com.pelrelio.familychat.MainChatActivity").putExtra("id", roomID);
            post(0, name + ": " + message.text, open);
        }
        notifyRoomChanged(roomID);
    }

    @Override
    public void onDataChanged(String roomID) {
        watchUsers();
        notifyRoomChanged(roomID);
    }

    @Override
    public void onDone() {
    }

    @Override
    public void onChildAdded(String roomID, String childKey, String uid, String displayName) {
        pendingAction(roomID, childKey, uid, displayName, -10002, R.string.chat_role_changed, "com.pelrelio.parent.Main2Activity");
    }

    @Override
    public void onChildChanged(String roomID, String childKey, String uid, String displayName) {
        pendingAction(roomID, childKey, uid, displayName, -10001, R.string.chat_unlink_request, "com.pelrelio.parent.advanced.OtherParentActivity");
    }

    @Override
    public void onChildRemoved(String roomID, String childKey, String uid, String displayName) {
        pendingAction(roomID, childKey, uid, displayName, -10000, R.string.chat_link_request, "com.pelrelio.parent.advanced.OtherParentActivity");
    }

    @Override
    public void onCanceled() {
    }

    // PresenceListener (own profile: the rooms)

    @Override
    public void onReset() {
    }

    @Override
    public void onDataLoaded(ArrayList<String> names, ArrayList<Long> lastReads, ArrayList<String> chatNames) {
        ChatSync.syncRooms(context, names, lastReads);
        watchUsers();
        for (ChatSyncListener listener : new ArrayList<>(listeners.keySet())) {
            listener.onCleared();
        }
        for (RoomListener listener : new Vector<>(roomListeners)) {
            listener.onChanged();
        }
    }

    @Override
    public void onError() {
    }

    // DataListener (other users)

    @Override
    public void onDataChanged() {
        notifyRoomChanged("");
    }

    // AuthListener

    @Override
    public void onLoggedIn() {
        start();
    }

    @Override
    public void onLoggedOut() {
        // A failed sign-in (a wrong PIN) leaves the account signed in: only a real sign-out stops notifying.
        if (!AuthManager.isLoggedIn()) stop();
    }

    @Override
    public void onAuthStateChanged() {
    }
}
