package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testutil.SyncState.get;
import static testutil.SyncState.idle;
import static testutil.SyncState.set;
import static testutil.SyncState.map;

import android.content.Context;

import com.pelrelio.sync.ParentData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Map;

import app.common.SettingsStore;
import app.ui2.AppListStore;
import sync.ServiceListener;
import testutil.SyncState;

/** The data layer's jobs (analysis/sync.md §1) on the database and Functions replacements. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {
    private Context app;
    private SettingsStore store;
    private String uid;
    private final int[] events = new int[4]; // onReady, onUpdated, onCompleted, onCanceled
    private final SyncListener listener = new SyncListener() {
        public void onReady() { events[0]++; }
        public void onUpdated() { events[1]++; }
        public void onCompleted() { events[2]++; }
        public void onCanceled() { events[3]++; }
    };

    @Before
    public void setUp() {
        app = SyncState.reset();
        store = SettingsStore.getInstance(app);
        uid = SyncState.signIn("papa@example.com", "1234");
    }


    @Test // J1 + J2: configuration node "co/<S>" in, settings out; a save lands and publishes notice 5
    public void configurationRoundTrip() {
        ArrayList<Long> wednesday = new ArrayList<>();
        wednesday.add(20L);
        set("co/C1", map("in", 2, "ou", 3, "mp", 0, "sa", "a.b=1", "sc", map("3", wednesday)));
        SyncManager.register(app, "C1", false, listener);
        idle();
        assertEquals(1, store.getBloqueWhitelistEnt("C1"));
        assertEquals(0, store.getPermitirLlamadasEnt("C1"));
        assertEquals(1, store.getBloqueoBlacklistSal("C1"));
        assertEquals(0, store.getMp("C1"));
        assertEquals("a.b=1", store.getConfSaveApps("C1"));
        assertEquals(1L, get("co/C1/pp"));
        assertTrue(app.getSharedPreferences("interface", 0).getString("schedulejsonC1", "").contains("Mie930"));
        assertTrue(events[1] > 0);

        SyncManager.saveMode("C1", 1);
        idle();
        assertEquals(1L, get("co/C1/ac"));
        Map<?, ?> notices = (Map<?, ?>) get("nt/C1");
        Map<?, ?> notice = (Map<?, ?>) notices.values().iterator().next();
        assertEquals(5L, notice.get("ac"));
        assertEquals(uid, notice.get("pu"));
        assertTrue(events[0] > 0 && events[2] > 0);
        SyncManager.unregister(listener);
    }

    @Test // J3 + J4: installed apps fill the app store; a status change lands on the app's node
    public void installedApps() {
        new ServiceManager(app);
        set("ap/A1/com_pelrelio_geniorachat", map("de", "Chat", "pn", "com.pelrelio.geniorachat", "st", "1", "mu", "0", "la", "1"));
        set("ap/A1/com_example_game", map("de", "Game", "pn", "com.example.game", "st", "1", "mu", "0", "la", "1"));
        FirebaseSync.subscribe(app, "A1", false, listener);
        idle();
        assertTrue(store.isExisteChat("A1"));
        assertTrue(new AppListStore(app, "A1").indexOfApp("com.example.game") >= 0);
        FirebaseSync.updateStatus("A1", new String[]{"com.example.game"}, "0");
        idle();
        assertEquals("0", get("ap/A1/com_example_game/st"));
        FirebaseSync.unsubscribe(listener);
        ServiceManager.getInstance(app).restartAtLauncher();
    }

    @Test // J6 + J7 + J17 + J21: the session fills the profile, the device list and each device's node
    public void sessionStartsTheSubscriptions() {
        set("dp/" + uid, map("na", "Papá", "de", map("D1", 1)));
        set("de/D1", map("na", "Leo", "uid", "chat1", "ln", 0, "fc", 1, "cs", true));
        final int[] ready = new int[1];
        ServiceManager sm = new ServiceManager(app);
        sm.addListener(new ServiceListener() {
            public void onConnectionChanged(boolean connected) { }
            public void onUpdate() { }
            public void onReady() { ready[0]++; }
        });
        idle();
        assertEquals(1, ready[0]);
        assertEquals("Papá", store.getPadreNombre());
        assertEquals("D1", PhoneList.SELECTED);
        assertEquals("Leo", store.getHijoNombre("D1"));
        assertEquals("chat1", store.getHijoUid("D1"));
        assertTrue(store.isHijoRegistered("D1"));

        SettingSync.saveName("D1", "Eva", null);
        idle();
        assertEquals("Eva", get("de/D1/na"));
        assertEquals("Eva", get("mn/chat1/da/na"));

        final int[] refreshed = new int[1];
        sm.addListener(new SyncCallback() {
            public void onCompleted() { }
            public void onChanged(boolean isAdd) { }
            public void onFailed() { refreshed[0]++; }
        });
        set("dp/" + uid + "/de/D2", 1);
        assertTrue(new PhoneList(app).selectDevice("D2"));
        idle();
        assertTrue(refreshed[0] > 0);
        refreshed[0] = 0; // screens refresh when the parents' list changes, not on every reply
        DeviceApi.listParents(app, "D2", null);
        idle();
        DeviceApi.listParents(app, "D2", null);
        idle();
        assertEquals(1, refreshed[0]);
        sm.restartAtLauncher();
    }

    @Test // J15 + J16: SOS contacts and usage-alert switches
    public void contactsAndAlerts() {
        set("ss/K1", map("e1", "a@b.c", "pe", "112"));
        ContactSync.register(app, "K1", false, listener);
        AlertSettingsSync.register(app, "K1", false, listener);
        idle();
        assertEquals("a@b.c", store.getCorreo1("K1"));
        assertEquals("112", store.getTlfnoEmergencias("K1"));
        ContactSync.setParentEmail("K1", "061");
        AlertSettingsSync.setAlertsEnabled("K1", 0);
        idle();
        assertEquals("061", get("ss/K1/pe"));
        assertEquals(0L, get("mo/K1/al"));
        ContactSync.unregister(listener);
        AlertSettingsSync.unregister(listener);
    }

    @Test // J18: a notice is written with the server time; the reader keeps it under its author and drops old ones
    public void changeNotices() {
        NotificationSync.publishMessage("N1", 7, uid, "");
        set("nt/N1/old", map("ti", System.currentTimeMillis() - 2 * 3600 * 1000L, "ac", 5, "pu", "x", "ms", ""));
        NotificationSync.ensureSubscribed(app, "N1");
        idle();
        assertNull(get("nt/N1/old"));
        Map<?, ?> notices = (Map<?, ?>) get("nt/N1");
        assertEquals(1, notices.size());
        assertTrue(((Map<?, ?>) notices.values().iterator().next()).get("ti") instanceof Long);
        assertEquals(uid, new NotificationCache(app, "N1").nextUnseen().getParentUid());
        assertFalse(NotificationCache.isExpired(System.currentTimeMillis() - 3500 * 1000L));
        assertTrue(NotificationCache.isExpired(System.currentTimeMillis() - 3700 * 1000L));
        NotificationSync.updateSubscriptions(app, new ArrayList<String>());
    }

    @Test // J19 + J20: register a device, list its parents; reply codes reach the right callbacks
    public void deviceRpcsAndParents() {
        set("de/R1", map("uid", "chat2", "ln", 0));
        final ArrayList<String> calls = new ArrayList<>();
        DeviceApi.RegisterCallback cb = new DeviceApi.RegisterCallback() {
            public void onSuccess() { calls.add("0"); }
            public void onCode1() { calls.add("1"); }
            public void onCode2() { calls.add("2"); }
            public void onCode3() { calls.add("3"); }
            public void onCode4() { calls.add("4"); }
            public void onError() { calls.add("e"); }
        };
        DeviceApi.registerDevice(app, "R1", cb);
        idle();
        DeviceApi.registerDevice(app, "R1", cb);
        idle();
        DeviceApi.registerDevice(app, "nope", cb);
        idle();
        assertEquals("[0, 3, 2]", calls.toString());
        assertEquals(1L, get("dp/" + uid + "/de/R1"));

        final ArrayList<ParentData> got = new ArrayList<>();
        DeviceApi.listParents(app, "R1", new DeviceApi.ListCallback() {
            public void onLoaded(ArrayList<ParentData> list) { got.addAll(list); }
            public void onFailure() { }
        });
        idle();
        assertEquals(1, got.size());
        ParentData me = new ParentList(app, "R1").getParentByUid(uid);
        assertNotNull(me);
        assertTrue(ParentList.allowAdmin(me.admin));
    }

    @Test // J20: role bits
    public void roleBits() {
        assertTrue(ParentList.canAllow(ParentList.ROL_ADMIN, ParentList.ROL_CHANGE_GEO));
        assertTrue(ParentList.canAllow(ParentList.ROL_CHANGE_PLANNER, ParentList.ROL_PAUSE_PLANNER));
        assertFalse(ParentList.canAllow(ParentList.ROL_CHANGE_APP, ParentList.ROL_CHANGE_GEO));
        assertFalse(ParentList.isAllow(0, ParentList.ROL_OTHER));
        assertEquals(ParentList.ROL_OTHER, ParentList.deniedRol(ParentList.allowRol(ParentList.ROL_OTHER, ParentList.ROL_ADMIN), ParentList.ROL_ADMIN));
    }

    @Test // J22: offline, the action does not run and the no-connection message shows unless skipped
    public void offlineGate() {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        org.robolectric.Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        final boolean[] ran = new boolean[1];
        final boolean[] skip = {true};
        LoginCallback cb = new LoginCallback() {
            public void execute() { ran[0] = true; }
            public boolean isSkipped() { return skip[0]; }
        };
        SyncUtils.runIfOnline(app, cb);
        assertNull(org.robolectric.shadows.ShadowToast.getLatestToast());
        skip[0] = false;
        SyncUtils.runIfOnline(app, cb);
        assertFalse(ran[0]);
        assertEquals(app.getString(com.pelrelio.genio.R.string.errorconexion), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
