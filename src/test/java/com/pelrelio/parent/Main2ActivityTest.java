package com.pelrelio.parent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.MainMenu.idle;
import static testutil.MainMenu.rows;
import static testutil.MainMenu.tapRow;
import static testutil.SyncState.set;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelrelio.familychat.MainChatActivity;
import com.pelrelio.genio.R;
import com.pelrelio.parent.advanced.MenuAdvancedActivity;
import com.pelrelio.parent.apps.ActivityApps;
import com.pelrelio.parent.calls.MenuCallActivity;
import com.pelrelio.parent.conf.ConfActivity;
import com.pelrelio.parent.devices.ElegirDispositivo;
import com.pelrelio.parent.geo.GeoMenuListActivity;
import com.pelrelio.parent.listentome.ListentomeActivity;
import com.pelrelio.parent.modeofuse.ModeOfUseActivity;
import com.pelrelio.parent.navigator.MenuNavigatorActivity;
import com.pelrelio.parent.planner.PlannerActivity;
import com.pelrelio.parent.register.SplashPhoneKid;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.common.SettingsStore;
import app.ui.HighlightLayout;
import testutil.LinkedParent;
import testutil.MainMenu;

/** The main menu's jobs (core-start.md J3-J11). */
@RunWith(RobolectricTestRunner.class)
public class Main2ActivityTest {
    private ActivityController<Main2Activity> controller;
    private Main2Activity menu;

    @Before
    public void setUp() {
        LinkedParent.reset();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    private void open(int roleBits) {
        controller = MainMenu.open(roleBits);
        menu = controller.get();
    }

    private List<String> titles(int... ids) {
        String[] out = new String[ids.length];
        for (int i = 0; i < ids.length; i++) out[i] = menu.getString(ids[i]);
        return Arrays.asList(out);
    }

    @Test // an admin sees every row; each row opens its screen
    public void adminRowsOpenTheirScreens() {
        open(1);
        assertEquals(titles(R.string.listentome, R.string.modesofusetranslated, R.string.apps, R.string.horario,
                R.string.configuracion, R.string.mensajes, R.string.geoschool, R.string.llamadas,
                R.string.ajustesavanzados), rows(menu));
        Class<?>[] screens = {ListentomeActivity.class, ModeOfUseActivity.class, ActivityApps.class,
                PlannerActivity.class, ConfActivity.class, MainChatActivity.class, GeoMenuListActivity.class,
                MenuCallActivity.class, MenuAdvancedActivity.class};
        List<String> rows = rows(menu);
        for (int i = 0; i < rows.size(); i++) {
            assertEquals(screens[i].getName(), tapRow(menu, rows.get(i)).getComponent().getClassName());
            controller.pause().resume();
        }
    }

    @Test // other parents see the rows of their role bits; a role change notice reloads the roles
    public void rowsFollowRoleBits() {
        open(16 | 128);
        assertEquals(titles(R.string.apps, R.string.mensajes, R.string.geoschool, R.string.ajustesavanzados), rows(menu));
        String uid = app.sync.AuthManager.getUserEmail();
        set("dp/" + uid + "/de/" + LinkedParent.SERIAL, 2);
        SettingsStore.getInstance(menu).setChangeAdminPending(LinkedParent.SERIAL, "{\"count\":2}");
        controller.pause().resume();
        idle(2);
        assertEquals(titles(R.string.listentome, R.string.mensajes, R.string.ajustesavanzados), rows(menu));
        assertEquals("", SettingsStore.getInstance(menu).getChangeAdminPending(LinkedParent.SERIAL));
    }

    @Test // swipe: the phone's apps are read again; the browser's presence adds the internet filter row
    public void swipeToRefresh() {
        open(1);
        Map<String, Object> browser = new HashMap<>();
        browser.put("pn", "com.pelrelio.geniorabrowser");
        browser.put("de", "Navegador");
        browser.put("la", "1");
        set("ap/" + LinkedParent.SERIAL + "/com_pelrelio_geniorabrowser", browser);
        SwipeRefreshLayout swipe = menu.findViewById(R.id.swipeRefreshLayout);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        idle(2);
        assertFalse(swipe.isRefreshing());
        assertEquals(MenuNavigatorActivity.class.getName(),
                tapRow(menu, menu.getString(R.string.filtroint)).getComponent().getClassName());
    }

    @Test // resume: the latest change notice of another parent is shown
    public void resumeShowsLatestNotice() {
        Map<String, Object> notice = new HashMap<>();
        notice.put("ti", System.currentTimeMillis());
        notice.put("ac", 8);
        notice.put("pu", "other");
        notice.put("ms", "");
        set("nt/" + LinkedParent.SERIAL + "/n1", notice);
        open(1);
        TextView shown = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(shown.getText().toString().contains(menu.getString(R.string.horario)));
    }

    @Test // title: the information dialog; help button: the tour over the rows
    public void helpDialogAndTour() {
        SettingsStore.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).setShowHelp(0, false);
        open(1);
        menu.findViewById(R.id.bar_top_title).performClick();
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        SettingsStore.getInstance(menu).setShowHelp(0, true);
        menu.findViewById(R.id.bar_top_title).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        menu.findViewById(R.id.bar_top_help).performClick();
        ViewGroup decor = (ViewGroup) menu.getWindow().getDecorView();
        assertTrue(decor.getChildAt(decor.getChildCount() - 1) instanceof HighlightLayout);
    }

    @Test // device chooser menu item
    public void deviceChooser() {
        open(1);
        menu.onOptionsItemSelected(new RoboMenuItem(R.id.mnuSnumber));
        assertEquals(ElegirDispositivo.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test // back twice locks the app: the next start asks the PIN
    public void backTwiceLocks() {
        open(1);
        menu.onBackPressed();
        assertEquals(menu.getString(R.string.dosvecessalir), ShadowToast.getTextOfLatestToast());
        assertFalse(menu.isFinishing());
        menu.onBackPressed();
        idle(1);
        assertTrue(menu.isFinishing());
        SplashPhoneKid splash = Robolectric.buildActivity(SplashPhoneKid.class).setup().get();
        idle(4);
        assertEquals(7, splash.pager.getCurrentItem());
    }
}
