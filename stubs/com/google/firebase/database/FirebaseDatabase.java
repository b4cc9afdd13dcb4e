package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.storage.FirebaseStorage;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Stand-in for Firebase Realtime Database's FirebaseDatabase: one in-memory tree for the whole process.
 * Kept from the real service, because the app relies on it:
 * - a value listener is called once when attached (also for a missing node: getValue() null, getKey() the
 *   last path segment) and again each time its value changes; a child listener gets onChildAdded for every
 *   child, then onChildAdded/Changed/Removed; every call is posted to the main looper;
 * - setValue/removeValue/updateChildren change the tree at once and return a Task that completes on the main
 *   looper; updateChildren is multi-path (null deletes, empty path segments are ignored);
 * - whole numbers come back as Long, others as Double; a List is stored as children "0", "1", ...; empty maps
 *   and nulls are not stored; ServerValue.TIMESTAMP is stored as System.currentTimeMillis();
 * - children come in key order (keys that are 32-bit integers first, by value, then the rest as text);
 * - ".info/connected" is always true;
 * - as the real service's security rules do, a value listener on "de/&lt;serial&gt;" is cancelled
 *   (onCancelled) while a signed-in account is not linked to that serial ("dp/&lt;uid&gt;/de/&lt;serial&gt;").
 * Starting tree: when the system property "firebase.database.json" names a JSON file, the first getInstance()
 * loads that file as the tree (JSON arrays become children "0", "1", ...).
 * Tests: FirebaseDatabase.reset() puts the starting tree back (the JSON file again, if the property is set, else
 * an empty tree), drops every listener, signs the FirebaseAuth stand-in out and empties the FirebaseStorage
 * stand-in.
 */
public class FirebaseDatabase {
    static final Object LOCK = new Object();
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer x = asInt(a), y = asInt(b);
            if (x != null && y != null) return x.compareTo(y);
            if (x != null || y != null) return x != null ? -1 : 1;
            return a.compareTo(b);
        }
    };
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final FirebaseDatabase instance = new FirebaseDatabase();
    /** The tree: nested TreeMaps (never changed once stored: each write copies the maps on its path). */
    private static Object root;
    private static final List<Listen> listens = new ArrayList<>();
    private static boolean loaded;
    private static long lastPushTime, pushCount;

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        synchronized (LOCK) {
            if (!loaded) load();
            return instance;
        }
    }

    /**
     * Stand-in only: the tree as at start (the JSON file named by "firebase.database.json" if set, else empty),
     * no listeners, nobody signed in (FirebaseAuth stand-in), no stored objects (FirebaseStorage stand-in).
     */
    public static void reset() {
        synchronized (LOCK) {
            listens.clear();
            load();
        }
        FirebaseAuth.reset();
        FirebaseStorage.reset();
    }

    private static void load() {
        loaded = true;
        root = null;
        String file = System.getProperty("firebase.database.json");
        if (file != null && !file.isEmpty()) {
            try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                root = normalize(plain(JsonParser.parseReader(in)));
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + file, e);
            }
        }
        root = with(root, Arrays.asList(".info", "connected"), 0, Boolean.TRUE);
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(Collections.<String>emptyList());
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(split(path));
    }

    static List<String> split(String path) {
        List<String> out = new ArrayList<>();
        for (String s : path.split("/")) if (!s.isEmpty()) out.add(s);
        return out;
    }

    static List<String> join(List<String> base, String path) {
        List<String> out = new ArrayList<>(base);
        out.addAll(split(path));
        return out;
    }

    static Object get(List<String> path) {
        synchronized (LOCK) {
            return childOf(root, path);
        }
    }

    static Object childOf(Object node, List<String> path) {
        for (String s : path) node = node instanceof Map ? ((Map<?, ?>) node).get(s) : null;
        return node;
    }

    /** Writes each path's value (null deletes), then tells the listeners whose value changed. */
    static Task<Void> write(Map<List<String>, Object> changes) {
        synchronized (LOCK) {
            for (Map.Entry<List<String>, Object> e : changes.entrySet()) {
                root = with(root, e.getKey(), 0, normalize(e.getValue()));
            }
            for (Listen l : new ArrayList<>(listens)) {
                Object now = l.query.view();
                if (!Objects.equals(now, l.last)) {
                    post(l, l.last, now);
                    l.last = now;
                }
            }
        }
        return completed();
    }

    @SuppressWarnings("unchecked")
    private static Object with(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        TreeMap<String, Object> m = new TreeMap<>(KEY_ORDER);
        if (node instanceof Map) m.putAll((Map<String, Object>) node);
        Object child = with(m.get(path.get(i)), path, i + 1, value);
        if (child == null) m.remove(path.get(i));
        else m.put(path.get(i), child);
        return m.isEmpty() ? null : m;
    }

    private static Object normalize(Object v) {
        if (v instanceof Map) {
            Map<?, ?> in = (Map<?, ?>) v;
            if (in.size() == 1 && "timestamp".equals(in.get(".sv"))) return System.currentTimeMillis();
            TreeMap<String, Object> m = new TreeMap<>(KEY_ORDER);
            for (Map.Entry<?, ?> e : in.entrySet()) {
                Object c = normalize(e.getValue());
                if (c != null) m.put(String.valueOf(e.getKey()), c);
            }
            return m.isEmpty() ? null : m;
        }
        if (v instanceof List) {
            Map<String, Object> m = new LinkedHashMap<>();
            List<?> l = (List<?>) v;
            for (int i = 0; i < l.size(); i++) m.put(String.valueOf(i), l.get(i));
            return normalize(m);
        }
        if (v instanceof Number) {
            Number n = (Number) v;
            double d = n.doubleValue();
            if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) return n.longValue();
            return d == Math.rint(d) && Math.abs(d) < 9.2e18 ? (Object) (long) d : (Object) d;
        }
        return v;
    }

    private static Object plain(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonObject()) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> c : e.getAsJsonObject().entrySet()) m.put(c.getKey(), plain(c.getValue()));
            return m;
        }
        if (e.isJsonArray()) {
            List<Object> l = new ArrayList<>();
            for (JsonElement c : e.getAsJsonArray()) l.add(plain(c));
            return l;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean();
        if (p.isNumber()) return p.getAsBigDecimal();
        return p.getAsString();
    }

    private static Integer asInt(String k) {
        try {
            return k.matches("0|-?[1-9][0-9]*") ? Integer.valueOf(k) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static String pushId() {
        synchronized (LOCK) {
            lastPushTime = Math.max(System.currentTimeMillis(), lastPushTime);
            long n = ++pushCount;
            StringBuilder id = new StringBuilder();
            for (int i = 7; i >= 0; i--) id.append(PUSH_CHARS.charAt((int) (lastPushTime >>> (6 * i)) & 63));
            for (int i = 11; i >= 0; i--) id.append(PUSH_CHARS.charAt(6 * i >= 64 ? 0 : (int) (n >>> (6 * i)) & 63));
            return id.toString();
        }
    }

    static void listen(Query query, ValueEventListener value, ChildEventListener child) {
        synchronized (LOCK) {
            Listen l = new Listen(query, value, child);
            if (value != null && denied(query.path)) {
                onMain(() -> value.onCancelled(new DatabaseError("Permission denied")));
                return;
            }
            l.last = query.view();
            listens.add(l);
            post(l, null, l.last);
        }
    }

    private static boolean denied(List<String> path) {
        if (path.size() != 2 || !path.get(0).equals("de")) return false;
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        return user != null && childOf(root, Arrays.asList("dp", user.getUid(), "de", path.get(1))) == null;
    }

    static void unlisten(List<String> path, Object listener) {
        synchronized (LOCK) {
            for (int i = listens.size() - 1; i >= 0; i--) {
                Listen l = listens.get(i);
                if (l.query.path.equals(path) && (l.value == listener || l.child == listener)) listens.remove(i);
            }
        }
    }

    private static void post(final Listen l, final Object before, final Object now) {
        onMain(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    if (!listens.contains(l)) return;
                }
                l.deliver(before, now);
            }
        });
    }

    static void onMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    static Task<Void> completed() {
        final TaskCompletionSource<Void> done = new TaskCompletionSource<>();
        onMain(() -> done.setResult(null));
        return done.getTask();
    }

    /** One attached listener and the last value it was told. */
    private static final class Listen {
        final Query query;
        final ValueEventListener value;
        final ChildEventListener child;
        Object last;

        Listen(Query query, ValueEventListener value, ChildEventListener child) {
            this.query = query;
            this.value = value;
            this.child = child;
        }

        void deliver(Object before, Object now) {
            if (value != null) {
                value.onDataChange(new DataSnapshot(query.path, now));
                return;
            }
            Map<?, ?> old = before instanceof Map ? (Map<?, ?>) before : Collections.emptyMap();
            Map<?, ?> cur = now instanceof Map ? (Map<?, ?>) now : Collections.emptyMap();
            for (Map.Entry<?, ?> e : old.entrySet()) {
                if (!cur.containsKey(e.getKey())) child.onChildRemoved(snapshot(e));
            }
            String previous = null;
            for (Map.Entry<?, ?> e : cur.entrySet()) {
                Object was = old.get(e.getKey());
                if (was == null) child.onChildAdded(snapshot(e), previous);
                else if (!was.equals(e.getValue())) child.onChildChanged(snapshot(e), previous);
                previous = (String) e.getKey();
            }
        }

        private DataSnapshot snapshot(Map.Entry<?, ?> e) {
            return new DataSnapshot(join(query.path, (String) e.getKey()), e.getValue());
        }
    }
}
