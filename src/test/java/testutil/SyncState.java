package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import app.chat.ChatState;
import app.sync.AuthManager;
import app.sync.PhoneList;
import app.sync.SyncUtils;

/**
 * Shared state of the data layer for tests. reset(): empty database replacement (also signs out and
 * empties storage), empty SettingsStore file ("interface"), no selected device. set(path, value):
 * seeds the tree as the child's phone writes it. get(path): reads a value back. signIn(email, pin):
 * creates the account as reg_user does and signs in through AuthManager; returns the uid. reset()
 * also unbinds the sync registries' static state, so tests can share one device serial, and forgets
 * the photo cache's context.
 */
public final class SyncState {
    private SyncState() {
    }

    public static Context reset() {
        Context app = RuntimeEnvironment.getApplication();
        FirebaseDatabase.reset();
        app.getSharedPreferences("interface", Context.MODE_PRIVATE).edit().clear().commit();
        PhoneList.SELECTED = "";
        SyncUtils.init(app);
        unbindRegistries();
        ChatState.forgetPhotoCache();
        return app;
    }

    /**
     * Each sync registry binds one reference and keeps its listeners for the whole process; the
     * database reset dropped those bindings, so they go too, as in a new process.
     */
    private static void unbindRegistries() {
        String[] names = {"AlertSettingsSync", "AllowListSync", "BlockListSync", "ContactSync", "FilterSync",
                "FirebaseSync", "HistorySync", "HistorySync2", "LocationTracker", "NotificationSync", "PlaceSync",
                "PlannerSync", "SettingSync", "SyncManager", "UserProfileSync", "VisitSync"};
        try {
            for (String name : names) {
                for (Field f : Class.forName("app.sync." + name).getDeclaredFields()) {
                    if (!Modifier.isStatic(f.getModifiers())) continue;
                    f.setAccessible(true);
                    Object value = f.get(null);
                    if (value instanceof Query) f.set(null, null);
                    else if (value instanceof String && !Modifier.isFinal(f.getModifiers())) f.set(null, "");
                    else if (value instanceof Collection) ((Collection<?>) value).clear();
                    else if (value instanceof Map) ((Map<?, ?>) value).clear();
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A map of the given key, value pairs, as a node's children. */
    public static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    public static void set(String path, Object value) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
        idle();
    }

    public static Object get(String path) {
        final Object[] out = new Object[1];
        final DatabaseReference ref = FirebaseDatabase.getInstance().getReference(path);
        ValueEventListener l = new ValueEventListener() {
            public void onDataChange(DataSnapshot s) { out[0] = s.getValue(); }
            public void onCancelled(DatabaseError e) { }
        };
        ref.addValueEventListener(l);
        idle();
        ref.removeEventListener(l);
        return out[0];
    }

    public static String signIn(String email, String pin) {
        String uid = "u" + Math.abs(email.hashCode());
        set(".auth/" + uid + "/email", email);
        set(".auth/" + uid + "/password", app.common.AppUtils.md5Salted(email, pin));
        AuthManager.signIn(RuntimeEnvironment.getApplication(), email, app.common.AppUtils.md5Salted(email, pin));
        idle();
        return uid;
    }
}
