package com.pelrelio.parent.planner;

import static testutil.SyncState.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testutil.SyncState.set;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import app.sync.PhoneList;
import app.sync.PlannerSync;
import app.sync.SyncListener;
import app.sync.SyncManager;
import testutil.SyncState;

/** What the planner tells other screens (P17, P18): pause expiry, and the week read from sc/<child>. */
@RunWith(RobolectricTestRunner.class)
public class PlannerRulesTest {
    private Context app;
    private final SyncListener none = new SyncListener() {
        public void onReady() { }
        public void onUpdated() { }
        public void onCompleted() { }
        public void onCanceled() { }
    };

    @Before
    public void setUp() {
        app = SyncState.reset();
        String uid = SyncState.signIn("papa@example.com", "1234");
        set("dp/" + uid + "/de", map("E1", 1, "G1", 1));
    }

    @After
    public void tearDown() {
        PlannerSync.unregister(none);
        SyncManager.unregister(none);
    }

    private static String utc(long fromNow) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(System.currentTimeMillis() + fromNow));
    }

    @Test // P17: gs 0 with its end (g2, UTC) past or empty = planner on; end ahead or gs 1 (no limit) = paused
    public void pauseExpiry() {
        PhoneList.SELECTED = "E1";
        SyncManager.register(app, "E1", false, none);
        set("co/E1", map("gs", 0, "g1", utc(-120000), "g2", utc(-60000)));
        assertTrue(PlannerActivity.isPlannerExpired(app));
        set("co/E1/g2", utc(600000));
        assertFalse(PlannerActivity.isPlannerExpired(app));
        set("co/E1", map("gs", 1, "g1", "", "g2", ""));
        assertFalse(PlannerActivity.isPlannerExpired(app));
        set("co/E1/gs", 0);
        assertTrue(PlannerActivity.isPlannerExpired(app));
    }

    @Test // P18: keys <li|mu|ap>_<day>_<HH>; packages split on the stored delimiter ("@", or "_" when none came); bad values skipped
    public void gridAnswersOtherScreens() {
        set("sc/G1", map("li_0_08", "2", "li_6_23", "10", "li_3_03", "x", "mu_1_10", "3_7", "mu_1_11", "x",
                "ap_2_20", "a.b@c.d", "delimiter", "@"));
        PlannerSync.register(app, "G1", false, none);
        SyncState.idle();
        PlannerGrid grid = new PlannerGrid(app, "G1");
        assertTrue(grid.hasListen(0, 8));
        assertTrue(grid.hasListen(6, 23));
        assertFalse(grid.hasListen(0, 9));
        assertFalse(grid.hasListen(3, 3));
        assertTrue(grid.hasModeOfUse(1, 10));
        assertFalse(grid.hasModeOfUse(1, 11));
        assertEquals(Arrays.asList("a.b", "c.d"), grid.getAppPackages(2, 20));

        set("sc/G1/delimiter", null);
        set("sc/G1/ap_2_20", "a.b_c.d");
        assertEquals(Arrays.asList("a.b", "c.d"), new PlannerGrid(app, "G1").getAppPackages(2, 20));
    }
}
