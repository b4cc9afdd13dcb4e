package app.data;

import android.content.Context;
import android.content.SharedPreferences;

import app.message.MessageDatabase;

/**
 * The family chat's local store (rooms, members, names), one per process, with the stored
 * messages in MessageDatabase.
 */
public class ChatDatabase {
    private static ChatDatabase instance;
    private final Context context;
    private final SharedPreferences prefs;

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
}
