package com.pelrelio.parent.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrelio.genio.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Vector;

import app.sync.AuthManager;
import app.sync.ServiceManager;
import app.ui.HighlightLayout;
import testutil.MainMenu;
import testutil.SyncState;

/** Jobs 1-5: the geo menu opened from the main menu's geo row. */
@RunWith(RobolectricTestRunner.class)
public class GeoMenuTest {
    @Rule
    public final ExternalResource session = MainMenu.session();

    @Test // 1, 2: rows by the child's apps, each opening its screen, also when the screen comes back after the process ended
    public void rowsFollowTheChildsAppsAndOpenTheirScreens() {
        ListView list = Geo.menu(false).findViewById(R.id.lista);
        assertEquals(2, list.getCount());

        GeoMenuListActivity menu = Geo.menu(true);   // the child's phone has got the apps; the main menu's geo row again
        list = menu.findViewById(R.id.lista);
        assertEquals("Leo", ((TextView) menu.findViewById(R.id.bar_top_status)).getText().toString());
        Class<?>[] screens = {GeoActivity.class, GeoVigilame.class, ZonasSeguras.class, BrujulaActivity.class};
        for (int i = 0; i < screens.length; i++) {
            Geo.clickRow(list, i);
            assertEquals(screens[i].getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        }
        ServiceManager.getInstance(menu).restartAtLauncher();   // the process ended; still signed in, the screen comes back
        list = Robolectric.buildActivity(GeoMenuListActivity.class).setup().get().findViewById(R.id.lista);
        assertEquals(4, list.getCount());
    }

    @Test // 3, 4, 5: help, session events, back; destroyed, it no longer hears the session
    public void helpSessionEventsAndBack() {
        GeoMenuListActivity menu = Geo.menu(false);
        Geo.click(menu.findViewById(R.id.bar_top_title));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Geo.click(menu.findViewById(R.id.bar_top_help));
        ViewGroup decor = (ViewGroup) menu.getWindow().getDecorView();
        assertTrue(decor.getChildAt(decor.getChildCount() - 1) instanceof HighlightLayout);

        SyncState.set("de/" + Geo.S + "/na", "Ana");
        ServiceManager.getInstance(menu).checkAndNotify();
        SyncState.idle();
        assertEquals("Ana", ((TextView) menu.findViewById(R.id.bar_top_status)).getText().toString());
        menu.sessionListener.onChanged(false);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        menu.onBackPressed();
        assertTrue(menu.isFinishing());
        GeoMenuListActivity other = Geo.menu(false);
        ServiceManager sm = ServiceManager.getInstance(other);
        AuthManager.signOut();
        SyncState.idle();
        assertTrue(other.isFinishing());
        MainMenu.close();   // a destroyed menu leaves the session
        assertFalse(((Vector<?>) ReflectionHelpers.getField(sm, "callbacks")).contains(menu.sessionListener));
    }
}
