package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the project's callable Cloud Functions (the server side of app.sync.DeviceApi). Each call reads
 * the database stand-in's tree once, as the FirebaseAuth stand-in's signed-in user, makes its changes with one
 * updateChildren and answers a HashMap {code: Integer, ...} on the main looper.
 * Data kept beside the app's schema (keys holding '.', which the real service keeps from clients):
 *   .auth/&lt;uid&gt; = {email, password}: accounts; password = lower-case md5(PIN + lower-case e-mail), what the
 *   app signs in with; .outbox/&lt;pushId&gt; = {kind, ...}: the mails and notices a real server would send.
 * A parent is linked to a device by dp/&lt;uid&gt;/de/&lt;serial&gt;, whose value is the parent's role bits on it
 * (1 = admin, see app.sync.ParentList). The chat room of a device is mn/&lt;de/serial/uid&gt;; its members are
 * da/uids/&lt;uid&gt;.
 * Codes: 0 done; 1 nobody signed in, or bad input; 2 refused (unknown serial or account, caller not admin,
 * linking locked by de/&lt;serial&gt;/ln != 0); reg_user 3: the e-mail has an account with another PIN;
 * reg_device 3: already linked; reg_device 4: the device has other parents, so the request waits until an
 * admin's validate_device links the caller; list_parents 4: no parent.
 */
final class Callables {
    private Callables() {
    }

    static Task<HttpsCallableResult> call(final String name, Object data) {
        final Map<?, ?> in = (Map<?, ?>) data;
        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        final TaskCompletionSource<HttpsCallableResult> result = new TaskCompletionSource<>();
        final DatabaseReference root = FirebaseDatabase.getInstance().getReference();
        root.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot tree) {
                root.removeEventListener(this);
                Map<String, Object> writes = new HashMap<>();
                HashMap<String, Object> reply = new HashMap<>();
                int code;
                try {
                    code = run(name, in, user, tree, writes, reply);
                } catch (NumberFormatException e) {
                    code = 1;
                } catch (IllegalArgumentException e) {
                    result.setException(e);
                    return;
                }
                reply.put("code", code);
                root.updateChildren(writes);
                result.setResult(new HttpsCallableResult(reply));
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        return result.getTask();
    }

    private static int run(String name, Map<?, ?> in, FirebaseUser user, DataSnapshot tree, Map<String, Object> writes, Map<String, Object> reply) {
        String serial = text(in, "_s_");
        if (name.equals("reg_user")) {
            String email = text(in, "_e_"), pin = text(in, "_p_");
            if (email.isEmpty() || pin.isEmpty()) return 1;
            String uid = accountUid(tree, email);
            if (uid != null) return md5Salted(email, pin).equals(tree.child(".auth/" + uid + "/password").getValue()) ? 0 : 3;
            String key = ".auth/" + newKey();
            writes.put(key + "/email", email);
            writes.put(key + "/password", md5Salted(email, pin));
            return 0;
        }
        if (name.equals("recover_pin")) {
            if (accountUid(tree, text(in, "_p_")) == null) return 2;
            return send(writes, "recover_pin", in);
        }
        if (user == null) return 1;
        String uid = user.getUid();
        switch (name) {
            case "": // the two unnamed callables: notifyMembers sends _n_, notifyDevice does not
                return send(writes, in.containsKey("_n_") ? "notify_members" : "notify_device", in);
            case "reg_device": {
                DataSnapshot device = tree.child("de/" + serial);
                if (serial.isEmpty() || !device.exists()) return 2;
                if (role(tree, uid, serial) != null) return 3;
                if (!parents(tree, serial).isEmpty()) return number(device, "ln") != 0 ? 2 : 4;
                link(writes, tree, uid, serial, 1);
                return 0;
            }
            case "list_parents": {
                ArrayList<HashMap<String, Object>> list = new ArrayList<>();
                for (String p : parents(tree, serial)) {
                    HashMap<String, Object> m = new HashMap<>();
                    m.put("uid", p);
                    m.put("name", text(tree.child("dp/" + p + "/na")));
                    m.put("email", text(tree.child(".auth/" + p + "/email")));
                    m.put("admin", role(tree, p, serial));
                    list.add(m);
                }
                reply.put("list", list);
                return list.isEmpty() ? 4 : 0;
            }
            case "change_admin": {
                String target = parentOf(tree, serial, text(in, "_u_"));
                if (!isAdmin(tree, uid, serial) || target == null) return 2;
                writes.put("dp/" + target + "/de/" + serial, Integer.parseInt(text(in, "_p_")));
                return 0;
            }
            case "change_pin_par": {
                String pin = text(in, "_p_");
                if (pin.isEmpty()) return 1;
                writes.put(".auth/" + uid + "/password", md5Salted(text(tree.child(".auth/" + uid + "/email")), pin));
                return 0;
            }
            case "validate_device": {
                String requester = accountUid(tree, text(in, "_n_"));
                if (!isAdmin(tree, uid, serial) || requester == null || !tree.child("de/" + serial).exists()) return 2;
                link(writes, tree, requester, serial, Integer.parseInt(text(in, "_v_")));
                return 0;
            }
            case "unlink_device": {
                String u = text(in, "_u_");
                String target = u.isEmpty() ? (role(tree, uid, serial) != null ? uid : null) : parentOf(tree, serial, u);
                boolean reset = text(in, "_r_").equals("dr");
                if (target == null || (reset || !target.equals(uid)) && !isAdmin(tree, uid, serial)) return 2;
                String chat = text(tree.child("de/" + serial + "/uid"));
                for (String p : reset ? parents(tree, serial) : java.util.Collections.singletonList(target)) {
                    writes.put("dp/" + p + "/de/" + serial, null);
                    if (!chat.isEmpty()) writes.put("mn/" + chat + "/da/uids/" + p, null);
                    if (!chat.isEmpty()) writes.put("my/" + p + "/cr/" + chat, null);
                }
                if (text(in, "_v_").equals("dp")) { // the parent's account and data go too
                    writes.put("dp/" + target, null);
                    writes.put("my/" + target, null);
                    writes.put(".auth/" + target, null);
                }
                return 0;
            }
            default:
                throw new IllegalArgumentException("no callable named " + name);
        }
    }

    /** Links the parent to the device with these role bits and adds it to the device's chat room. */
    private static void link(Map<String, Object> writes, DataSnapshot tree, String uid, String serial, int role) {
        writes.put("dp/" + uid + "/de/" + serial, role);
        String chat = text(tree.child("de/" + serial + "/uid"));
        if (!chat.isEmpty()) writes.put("mn/" + chat + "/da/uids/" + uid, 1);
        if (!chat.isEmpty()) writes.put("my/" + uid + "/cr/" + chat, role & 1); // the room in the parent's chat list
    }

    /** Puts what a real server would send (a mail, a notice) in the outbox. */
    private static int send(Map<String, Object> writes, String kind, Map<?, ?> in) {
        Map<String, Object> mail = new HashMap<>();
        for (Map.Entry<?, ?> e : in.entrySet()) {
            if (!"_k_".equals(e.getKey())) mail.put(e.getKey().toString(), e.getValue());
        }
        mail.put("kind", kind);
        writes.put(".outbox/" + newKey(), mail);
        return 0;
    }

    private static List<String> parents(DataSnapshot tree, String serial) {
        List<String> out = new ArrayList<>();
        for (DataSnapshot p : tree.child("dp").getChildren()) {
            if (!serial.isEmpty() && p.child("de/" + serial).exists()) out.add(p.getKey());
        }
        return out;
    }

    /** The parent's role bits on the device, or null when not linked. */
    private static Integer role(DataSnapshot tree, String uid, String serial) {
        if (serial.isEmpty()) return null;
        Object v = tree.child("dp/" + uid + "/de/" + serial).getValue();
        return v == null ? null : v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(0);
    }

    private static boolean isAdmin(DataSnapshot tree, String uid, String serial) {
        Integer r = role(tree, uid, serial);
        return r != null && (r & 1) != 0;
    }

    /** A parent of the device named by uid or e-mail. */
    private static String parentOf(DataSnapshot tree, String serial, String who) {
        for (String p : parents(tree, serial)) {
            if (p.equals(who) || text(tree.child(".auth/" + p + "/email")).equalsIgnoreCase(who)) return p;
        }
        return null;
    }

    /** The account named by uid or e-mail. */
    private static String accountUid(DataSnapshot tree, String who) {
        for (DataSnapshot a : tree.child(".auth").getChildren()) {
            if (a.getKey().equals(who) || text(a.child("email")).equalsIgnoreCase(who)) return a.getKey();
        }
        return null;
    }

    private static int number(DataSnapshot s, String child) {
        Object v = s.child(child).getValue();
        return v == null ? 0 : Integer.parseInt(v.toString());
    }

    private static String text(DataSnapshot s) {
        Object v = s.getValue();
        return v == null ? "" : v.toString();
    }

    private static String text(Map<?, ?> in, String key) {
        Object v = in.get(key);
        return v == null ? "" : v.toString();
    }

    private static String newKey() {
        return FirebaseDatabase.getInstance().getReference().push().getKey();
    }

    /** The password the app signs in with for this e-mail and PIN (as app.common.AppUtils.md5Salted). */
    private static String md5Salted(String email, String pin) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest((pin + email.toLowerCase(Locale.ROOT)).getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
