package com.pelrelio.parent.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrelio.genio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.sync.AuthManager;
import app.sync.ServiceManager;
import app.ui.HighlightLayout;
import testutil.SyncState;

/** Jobs 1-5: the geo menu opened from the main menu's geo row. */
@RunWith(RobolectricTestRunner.class)
public class GeoMenuTest {

    @Test // 1, 2: rows by the child's apps, each opening its screen
    public void rowsFollowTheChildsAppsAndOpenTheirScreens() {
        Geo.child("M1", false);
        ListView list = Geo.start(GeoMenuListActivity.class, null).get().findViewById(R.id.lista);
        assertEquals(2, list.getCount());

        Geo.child("M2", true);
        GeoMenuListActivity menu = Geo.start(GeoMenuListActivity.class, null).get();
        list = menu.findViewById(R.id.lista);
        assertEquals("Leo", ((TextView) menu.findViewById(R.id.bar_top_status)).getText().toString());
        Class<?>[] screens = {GeoActivity.class, GeoVigilame.class, ZonasSeguras.class, BrujulaActivity.class};
        for (int i = 0; i < screens.length; i++) {
            Geo.clickRow(list, i);
            assertEquals(screens[i].getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test // 3, 4, 5: help, session events, back
    public void helpSessionEventsAndBack() {
        Geo.child("M3", false);
        GeoMenuListActivity menu = Geo.start(GeoMenuListActivity.class, null).get();
        Geo.click(menu.findViewById(R.id.bar_top_title));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Geo.click(menu.findViewById(R.id.bar_top_help));
        ViewGroup decor = (ViewGroup) menu.getWindow().getDecorView();
        assertTrue(decor.getChildAt(decor.getChildCount() - 1) instanceof HighlightLayout);

        SyncState.set("de/M3/na", "Ana");
        ServiceManager.getInstance(Geo.app).checkAndNotify();
        SyncState.idle();
        assertEquals("Ana", ((TextView) menu.findViewById(R.id.bar_top_status)).getText().toString());
        menu.sessionListener.onChanged(false);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        menu.onBackPressed();
        assertTrue(menu.isFinishing());
        GeoMenuListActivity other = Geo.start(GeoMenuListActivity.class, null).get();
        AuthManager.signOut();
        SyncState.idle();
        assertTrue(other.isFinishing());
    }
}
