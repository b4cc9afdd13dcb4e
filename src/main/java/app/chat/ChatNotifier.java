package app.chat;

import android.content.Context;

import java.util.HashMap;
import java.util.Vector;

/**
 * Keeps the unread message count of each chat room and tells the room listeners of changes.
 */
public class ChatNotifier {
    private static ChatNotifier instance = null;
    private static final HashMap<String, Integer> unreadCounts = new HashMap<>();
    private final Vector<RoomListener> roomListeners = new Vector<>();
    private final Context context;

    private ChatNotifier(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ChatNotifier getInstance(Context context) {
        if (instance == null) {
            instance = new ChatNotifier(context);
        }
        return instance;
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

    public void addRoomListener(RoomListener listener) {
        if (!roomListeners.contains(listener)) {
            roomListeners.add(listener);
        }
    }

    public void removeRoomListener(RoomListener listener) {
        roomListeners.remove(listener);
    }
}
