package testutil;

import static testutil.SyncState.idle;
import static testutil.SyncState.set;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import app.common.SettingsStore;
import app.sync.DeviceApi;
import app.sync.PhoneList;
import app.sync.ServiceManager;

/**
 * A parent whose first run is done: the child's phone SERIAL (named CHILD) linked to the account
 * EMAIL/PIN (named PARENT) with the given role bits (1 = admin), as the child's phone and the server
 * leave the database. signIn() also signs the parent in, runs the session until the device list,
 * names and parents' roles are in the SettingsStore, and selects the phone: what the launcher does
 * before it opens the main menu (Robolectric.buildActivity(Main2Activity.class).setup() then shows
 * the menu). reset() ends a session left by an earlier test and empties the stores (SyncState.reset).
 */
public final class LinkedParent {
    public static final String EMAIL = "papa@example.com";
    public static final String PIN = "1234";
    public static final String PARENT = "Ana";
    public static final String CHILD = "Leo";
    public static final String SERIAL = "x1a2b3c4d5e6f708192a3b4c5d6e7f80";
    public static final String CHILD_UID = "c1";

    private LinkedParent() {
    }

    public static Context reset() {
        Context app = RuntimeEnvironment.getApplication();
        ServiceManager session = ServiceManager.getInstance(app);
        if (session != null) session.restartAtLauncher();
        return SyncState.reset();
    }

    /** Seeds the linked phone and account (signed out); returns the parent's uid. */
    public static String seed(int roleBits) {
        Map<String, Object> device = new HashMap<>();
        device.put("na", CHILD);
        device.put("uid", CHILD_UID);
        device.put("cs", true);
        device.put("ln", 0);
        set("de/" + SERIAL, device);
        String uid = SyncState.signIn(EMAIL, PIN);
        set("dp/" + uid + "/na", PARENT);
        set("dp/" + uid + "/de/" + SERIAL, roleBits);
        set("mn/" + CHILD_UID + "/da/uids/" + uid, 1);
        app.sync.AuthManager.signOut();
        idle();
        return uid;
    }

    /** seed() and the session of a signed-in parent with the phone selected; returns the uid. */
    public static String signIn(int roleBits) {
        Context app = RuntimeEnvironment.getApplication();
        String uid = seed(roleBits);
        SyncState.signIn(EMAIL, PIN);
        SettingsStore.getInstance(app).setAccountName(EMAIL);
        SettingsStore.getInstance(app).setPin(PIN);
        new ServiceManager(app);
        idle();
        DeviceApi.listParents(app, SERIAL, null);
        idle();
        new PhoneList(app).selectDevice(SERIAL);
        idle();
        return uid;
    }
}
