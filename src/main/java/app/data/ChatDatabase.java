package app.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import app.common.SettingsStore;
import app.message.Member;
import app.message.Message;
import app.message.MessageDatabase;

/**
 * The family chat's local store (rooms, members, names), one per process, with the stored
 * messages in MessageDatabase. Rooms are written by ChatSync (mn/&lt;room&gt;/da), the own profile by
 * PresenceRegistry (my/&lt;me&gt;) and the other users by DatabaseWatcher (my/&lt;user&gt;).
 */
public class ChatDatabase {
    private static ChatDatabase instance;
    private final Context context;
    private final SharedPreferences prefs;
    private final Gson gson = new Gson();

    private ChatDatabase(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences("chatdatabase", Context.MODE_PRIVATE);
    }

    public static synchronized ChatDatabase getInstance(Context context) {
        if (instance == null) instance = new ChatDatabase(context);
        return instance;
    }

    /** Forgets every room, member and message. */
    public void clearAll() {
        prefs.edit().clear().apply();
        MessageDatabase.getInstance(context).deleteAllMessages(context);
    }

    private <T> ArrayList<T> list(String key, TypeToken<ArrayList<T>> type) {
        ArrayList<T> items = gson.fromJson(prefs.getString(key, "[]"), type.getType());
        return items != null ? items : new ArrayList<T>();
    }

    // Rooms (mn/<room>/da)

    public void setRoomName(String room, String name) {
        prefs.edit().putString("roomname" + room, name).apply();
    }

    public void setRoomDescription(String room, String description) {
        prefs.edit().putString("roomdescription" + room, description).apply();
    }

    public void setRoomChannel(String room, String channel) {
        prefs.edit().putString("roomchannel" + room, channel).apply();
    }

    public void setRoomLink(String room, String link) {
        prefs.edit().putString("roomlink" + room, link).apply();
    }

    public void setRoomMembers(String room, ArrayList<String> uids) {
        prefs.edit().putString("roommembers" + room, gson.toJson(uids)).apply();
    }

    public String getGroupName(String room) {
        return prefs.getString("roomname" + room, "");
    }

    /** The member uids of the room. */
    public ArrayList<String> getMembers(String room) {
        return list("roommembers" + room, new TypeToken<ArrayList<String>>() { });
    }

    // Own profile (my/<me>)

    public void setName(String name) {
        prefs.edit().putString("name", name).apply();
    }

    public void setKind(int kind) {
        prefs.edit().putInt("kind", kind).apply();
    }

    /** The own rooms and groups ("cr", "gr"). */
    public void setMembers(ArrayList<Member> members) {
        prefs.edit().putString("members", gson.toJson(members)).apply();
    }

    /** The own chats and friends ("cr", "fr"). */
    public void setChatNames(ArrayList<String> names) {
        prefs.edit().putString("chatnames", gson.toJson(names)).apply();
    }

    public String getOwnName() {
        return prefs.getString("name", "");
    }

    public ArrayList<Member> getMembers() {
        return list("members", new TypeToken<ArrayList<Member>>() { });
    }

    /** The own room or group with this id, or null. */
    public Member getMember(String id) {
        for (Member member : getMembers()) {
            if (member.id.equals(id)) return member;
        }
        return null;
    }

    public ArrayList<String> getFriendIds() {
        return list("chatnames", new TypeToken<ArrayList<String>>() { });
    }

    /** A friend that is also one of the own rooms or groups. */
    public boolean isFavorite(String id) {
        return getMember(id) != null;
    }

    /**
     * The server time of the room's newest stored message (0 when none): the sync of the room's
     * messages starts there.
     */
    public long getLastRead(String room) {
        long last = 0;
        ArrayList<Message> messages = MessageDatabase.getInstance(context).getRoomMessages(context, room).get(room);
        if (messages != null) {
            for (Message message : messages) last = Math.max(last, message.timeserver);
        }
        return last;
    }

    // Other users (my/<user>)

    public void setName(String user, String name) {
        prefs.edit().putString("username" + user, name).apply();
    }

    /** The user's "ki" (kind): 0 is a person one can chat with. getVisibleState reads it. */
    public void setIconKey(String user, int kind) {
        prefs.edit().putInt("userkind" + user, kind).apply();
    }

    public void setConnected(String user, boolean connected) {
        prefs.edit().putBoolean("userconnected" + user, connected).apply();
    }

    public void setOnlineTime(String user, long time) {
        prefs.edit().putLong("useronline" + user, time).apply();
    }

    /** 0 when a chat with the user can be opened. */
    public int getVisibleState(String user) {
        return prefs.getInt("userkind" + user, 0);
    }

    /** The room's name, else the user's name, else "". */
    public String getDisplayName(String id) {
        String name = getGroupName(id);
        return !name.equals("") ? name : prefs.getString("username" + id, "");
    }

    /** The serial of the phone whose chat uid (room) this is, or "". */
    public String getPhoneFor(String id) {
        return SettingsStore.getInstance(context).getHijoUidReverse(id);
    }
}
