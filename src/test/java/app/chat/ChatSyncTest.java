package app.chat;

import static app.chat.ChatState.ROOM;
import static testutil.SyncState.map;
import static app.chat.ChatState.message;
import static app.chat.ChatState.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.SyncState.get;
import static testutil.SyncState.set;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.pelrelio.familychat.model.ParentAction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.Set;
import java.util.TimeZone;

import app.common.SettingsStore;
import app.data.ChatDatabase;
import app.text.TextFormatter;

/** The family chat's background sync (analysis/chat.md J20-J30) on the database and storage replacements. */
@RunWith(RobolectricTestRunner.class)
public class ChatSyncTest {
    private Application app;
    private String me;

    @Before
    public void setUp() {
        app = (Application) ChatState.reset();
        me = ChatState.family();
    }

    @After
    public void tearDown() {
        ChatState.end();
    }

    private static Set<?> topics() {
        Object messaging = FirebaseMessaging.getInstance();
        try {
            java.lang.reflect.Field f = FirebaseMessaging.class.getDeclaredField("topics");
            f.setAccessible(true);
            return (Set<?>) f.get(messaging);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test // J20 + J22 + J26 + J27: the own node's rooms are synced with their data and users; a room left stops
    public void roomsFollowOwnProfile() {
        final int[] changes = new int[1];
        ChatState.mainMenu(app);
        ChatNotifier.getInstance(app).addRoomListener(() -> changes[0]++);
        ChatDatabase db = ChatDatabase.getInstance(app);
        assertEquals("Ana", db.getOwnName());
        assertEquals("Luisa", db.getDisplayName("mama"));
        assertTrue(topics().contains(ROOM));
        set("mn/" + ROOM + "/da/na", "Leo M.");
        settle();
        assertEquals("Leo M.", db.getGroupName(ROOM));
        assertTrue(changes[0] > 0);

        set("my/" + me + "/cr", null);
        settle();
        assertFalse(topics().contains(ROOM));
        message(ROOM, "m1", ROOM, "Hola", System.currentTimeMillis());
        settle();
        assertEquals(0, ChatNotifier.getUnreadCount(ROOM));
    }

    @Test // J21 + J25 + J30: control entries -10000/-10001/-10002 (stamped tm, as all entries) become pending
    // parent actions; other negative kinds only notify
    public void controlEntriesBecomePendingActions() {
        ChatState.mainMenu(app);
        SettingsStore settings = SettingsStore.getInstance(app);
        set("mn/" + ROOM + "/ms/mama", map("ki", -10000, "em", "mama@example.com", "ds", "Luisa", "tm", 1L));
        settle();
        ParentAction link = ParentAction.fromJson(settings.getPlinkPending());
        assertEquals(ROOM + " " + ChatState.PHONE + " mama@example.com mama -10000",
                link.getActor() + " " + link.getTarget() + " " + link.getAction() + " " + link.getDetail() + " " + link.getCount());
        ParentAction tag = shadowOf(notification(-10000).contentIntent).getSavedIntent().getParcelableExtra("tag");
        assertEquals("mama", tag.getDetail());
        ChatSync.deleteRoom(link.getActor(), link.getDetail(), null);
        settle();
        assertNull(get("mn/" + ROOM + "/ms/mama"));

        set("mn/" + ROOM + "/ms/pepe", map("ki", -10001, "em", "pepe@example.com", "ds", "Pepe", "tm", 1L));
        settle();
        assertEquals(-10001, ParentAction.fromJson(settings.getPunlinkPending()).getCount());
        assertNotNull(notification(-10001));

        set("mn/" + ROOM + "/ms/pepe", map("ki", -10002, "em", "pepe@example.com", "ds", "Pepe", "tm", 1L));
        set("mn/" + ROOM + "/ms/" + me, map("ki", -10002, "em", "mama@example.com", "ds", "Luisa", "tm", 1L));
        settle();
        assertEquals(me, ParentAction.fromJson(settings.getChangeAdminPending(ChatState.PHONE)).getDetail());
        assertNull(get("mn/" + ROOM + "/ms/" + me));
        assertNotNull(get("mn/" + ROOM + "/ms/pepe"));

        set("mn/" + ROOM + "/ms/n1", map("ki", -7, "se", ROOM, "tx", TextFormatter.formatOutgoing(ROOM, "Batería baja"), "ts", 5L, "tm", 5L));
        settle();
        assertEquals("Batería baja", text(notification(-7)));
    }

    @Test // J23: the server purge removes the messages sent before local midnight seven days ago
    public void purgeCutoffIsMidnightSevenDaysAgo() {
        TimeZone zone = TimeZone.getDefault();
        try {
            // A zone where it is now about 14:00, when a 12-hour clock field would give noon
            int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
            TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 14 - utcHour)));
            Calendar midnight = Calendar.getInstance();
            midnight.add(Calendar.DAY_OF_MONTH, -7);
            midnight.set(Calendar.HOUR_OF_DAY, 0);
            midnight.set(Calendar.MINUTE, 0);
            midnight.set(Calendar.SECOND, 0);
            midnight.set(Calendar.MILLISECOND, 0);
            long cutoff = midnight.getTimeInMillis();
            message(ROOM, "old", ROOM, "viejo", cutoff - 1000);
            message(ROOM, "new", ROOM, "nuevo", cutoff + 3600000);
            ChatState.mainMenu(app);
            assertEquals(cutoff, ChatSync.daysAgoMillis(7));
            assertNull(get("mn/" + ROOM + "/ms/old"));
            assertNotNull(get("mn/" + ROOM + "/ms/new"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test // J29 + J30: others' messages without the user's read mark (3) count as unread; a new one is notified
    public void unreadCounting() {
        ChatState.mainMenu(app);
        long now = System.currentTimeMillis();
        message(ROOM, "a", ROOM, "uno", now - 4000);
        set("mn/" + ROOM + "/ms/b", map("se", "mama", "ki", 0, "tx", "x", "ts", now - 3000, "tm", now - 3000, "re", map(me, 3)));
        message(ROOM, "c", me, "mío", now - 2000);
        set("mn/" + ROOM + "/ms/d", map("se", "mama", "ki", 0, "tx", TextFormatter.formatOutgoing("mama", "dos"),
                "ts", now - 1000, "tm", now - 1000, "re", map(me, 2)));
        settle();
        assertEquals(2, ChatNotifier.getUnreadCount(ROOM));
        assertEquals(2, ChatNotifier.getTotalUnread());
        assertEquals("Luisa: dos", text(notification(0)));
    }

    @Test // J28: a cached avatar whose copy is gone from the server (404) is dropped from disk and memory
    public void avatarGoneFromServerIsDropped() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        StorageReference avatar = FirebaseStorage.getInstance("gs://x").getReference().child("avatar/" + ROOM + ".png");
        avatar.putBytes(png.toByteArray());
        ChatState.mainMenu(app);
        PhotoCache.getDrawable(app, ROOM, true, false);
        settle();
        assertNotNull(PhotoCache.getCachedFile(ROOM));
        avatar.delete();
        PhotoCache.getDrawable(app, ROOM, true, true);
        settle();
        assertNull(PhotoCache.getCachedFile(ROOM));
        assertNull(PhotoCache.getDrawable(app, ROOM, true, false));
    }
}
