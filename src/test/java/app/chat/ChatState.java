package app.chat;

import static org.robolectric.Shadows.shadowOf;
import static testutil.SyncState.map;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;

import com.pelrelio.familychat.MainChatActivity;
import com.pelrelio.genio.R;
import com.pelrelio.parent.Main2Activity;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.data.ChatDatabase;
import app.message.MessageDatabase;
import app.sync.AuthManager;
import app.sync.ServiceManager;
import app.text.TextFormatter;
import testutil.LinkedParent;
import testutil.MainMenu;
import testutil.SyncState;

/**
 * The family chat in tests. end() (after each test): ends the session and the chat sync as a
 * sign-out does and forgets the chat singletons that keep a context. reset(): end(), then
 * LinkedParent.reset(). family(): LinkedParent's account and child phone (PHONE, chat room ROOM,
 * named "Leo") with the chat nodes the server and the phones write: the parent ("Ana", returned
 * uid) has the room, whose members are the child, the parent and a second parent "mama" ("Luisa").
 * message(): a phone sends a message. mainMenu(): the main menu as the launcher opens it (its
 * onResume starts the chat sync). open(): the main menu's messages row (notifications allowed).
 * settle(): runs the main looper and its delayed posts, each time waiting for the session's work
 * thread (avatars).
 */
public final class ChatState {
    public static final String ROOM = LinkedParent.CHILD_UID;
    public static final String PHONE = LinkedParent.SERIAL;

    private ChatState() {
    }

    public static Context reset() {
        end();
        return LinkedParent.reset();
    }

    /** Ends the session and the chat sync as a sign-out does and forgets the chat singletons. */
    public static void end() {
        ServiceManager session = ServiceManager.getInstance(null);
        if (session != null) session.restartAtLauncher();
        AuthManager.signOut();
        ChatNotifier notifier = (ChatNotifier) get(ChatNotifier.class, "instance");
        if (notifier != null) AuthManager.removeListener(notifier);
        set(ChatNotifier.class, "instance", null);
        set(ChatDatabase.class, "instance", null);
        SQLiteOpenHelper messages = (SQLiteOpenHelper) get(MessageDatabase.class, "mDbHelper");
        if (messages != null) messages.close();
        set(MessageDatabase.class, "instance", null);
        forgetPhotoCache();
    }

    /**
     * PhotoCache keeps the first Application it saw, and its avatar loads on the session's work
     * thread bind the shared SettingsStore to that context: an earlier test's preferences, while the
     * main thread reads. SyncState.reset() forgets it too.
     */
    public static void forgetPhotoCache() {
        set(PhotoCache.class, "appContext", null);
        set(PhotoCache.class, "filesDirPath", null);
        PhotoCache.preferences = null;
        PhotoCache.bitmapCache.clear();
        ((ArrayList<?>) get(PhotoCache.class, "queue")).clear();
    }

    public static String family() {
        String me = LinkedParent.seed(1);
        SyncState.set("mn/" + ROOM + "/da", map("na", "Leo", "uids", map(ROOM, 1, me, 1, "mama", 1)));
        SyncState.set("my/" + me, map("na", "Ana", "ki", 0, "cr", map(ROOM, 1), "fr", map("mama", 1)));
        SyncState.set("my/" + ROOM, map("na", "Leo"));
        SyncState.set("my/mama", map("na", "Luisa"));
        return me;
    }

    /** The message as a phone writes it, stamped by the server (tm). */
    public static void message(String room, String id, String sender, String text, long time) {
        SyncState.set("mn/" + room + "/ms/" + id, map("se", sender, "ki", 0, "tx", TextFormatter.formatOutgoing(sender, text),
                "ts", time, "tm", time));
    }

    public static Main2Activity mainMenu(Context app) {
        shadowOf((Application) app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Main2Activity menu = MainMenu.open(1).get();
        settle();
        return menu;
    }

    public static MainChatActivity open(Context app) {
        Intent intent = MainMenu.tapRow(mainMenu(app), app.getString(R.string.mensajes));
        MainChatActivity activity = Robolectric.buildActivity(MainChatActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    public static void settle() {
        for (int i = 0; i < 8; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            ServiceManager session = ServiceManager.getInstance(null);
            if (session == null) continue;
            CountDownLatch done = new CountDownLatch(1);
            session.postWork(done::countDown);
            try {
                done.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }


    static Object get(Class<?> type, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Class<?> type, String name, Object value) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
