package com.pelrelio.parent.modeofuse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.SyncState.get;
import static testutil.SyncState.set;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.pelrelio.genio.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import app.sync.AuthManager;
import app.ui.HighlightLayout;
import testutil.LinkedParent;
import testutil.MainMenu;

/** Modes of use (advanced.md F1-F5), opened as the main menu's "modes of use" row opens it. */
@RunWith(RobolectricTestRunner.class)
public class ModeOfUseActivityTest {
    static final String S = LinkedParent.SERIAL;
    static final String[] KEYS = {"it", "fe", "st", "pl", "eb", "mp", "ca", "so"}; // option tiles, in grid order
    private Context app;
    private ModeOfUseActivity act;

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // also lets the views lay out
    }

    @Before
    public void setUp() {
        app = LinkedParent.reset();
    }

    @After
    public void tearDown() {
        MainMenu.close();
    }

    private void open(int al, int... options) {
        Map<String, Object> mo = new HashMap<>();
        mo.put("al", al);
        for (int i = 0; i < KEYS.length; i++) mo.put(KEYS[i], options[i]);
        set("mo/" + S, mo); // as the child's phone left it
        act = MainMenu.start(1, "Modos de uso", ModeOfUseActivity.class).get(); // an admin parent's menu row
        idle();
    }

    private View tile(int gridId, int pos) {
        return ((GridView) act.findViewById(gridId)).getChildAt(pos);
    }

    private void tap(int gridId, int pos) {
        GridView grid = act.findViewById(gridId);
        grid.performItemClick(grid.getChildAt(pos), pos, pos);
        idle();
    }

    private int notices(long code) {
        int n = 0;
        Object all = get("nt/" + S);
        if (all != null) for (Object e : ((Map<?, ?>) all).values()) if (Long.valueOf(code).equals(((Map<?, ?>) e).get("ac"))) n++;
        return n;
    }

    @Test // F1: the child's modes are shown, full mode as the main tile
    public void showsTheChildsModes() {
        open(0, 1, 0, 1, 1, 1, 1, 1, 0);
        assertFalse(tile(R.id.listaMain, 0).isActivated());
        assertEquals(act.getString(R.string.mode_alllimitedmain), ((TextView) tile(R.id.listaMain, 0).findViewById(R.id.txtOpc)).getText().toString());
        boolean[] on = {true, false, true, true, true, true, true, false};
        for (int i = 0; i < on.length; i++) assertEquals("tile " + i, on[i], tile(R.id.listaOpc, i).isActivated());
        assertTrue(tile(R.id.listaOpc, 0).isEnabled());
        assertEquals(View.GONE, act.findViewById(R.id.layNotification).getVisibility());
    }

    @Test // F2: full mode on writes every mode of mo/<child> and publishes notice 3
    public void fullModeSwitchesEveryMode() {
        open(0, 0, 0, 0, 0, 0, 0, 0, 0);
        tap(R.id.listaMain, 0);
        assertEquals(1L, get("mo/" + S + "/al"));
        for (String k : KEYS) assertEquals(k, 1L, get("mo/" + S + "/" + k));
        assertEquals(1, notices(3));
        assertTrue(tile(R.id.listaOpc, 7).isActivated());
        assertTrue(act.getSaveMenuItem().isEnabled());
    }

    @Test // F3: one mode off also clears full mode; back on, all eight are on again and full mode returns
    public void oneModeTogglesAndFullModeFollows() {
        open(1, 1, 1, 1, 1, 1, 1, 1, 1);
        tap(R.id.listaOpc, 2);
        assertEquals(0L, get("mo/" + S + "/st"));
        assertEquals(0L, get("mo/" + S + "/al"));
        assertFalse(tile(R.id.listaMain, 0).isActivated());
        tap(R.id.listaOpc, 2);
        assertEquals(1L, get("mo/" + S + "/st"));
        assertEquals(1L, get("mo/" + S + "/al"));
        assertEquals(2, notices(3));
    }

    @Test // F1 branch: while the planner holds a mode of use now, the tiles are disabled
    public void plannerSlotDisablesTheTiles() {
        Map<String, Object> sc = new HashMap<>();
        sc.put(String.format("mu_%d_%02d", ModeOfUseActivity.currentDayIndex(), ModeOfUseActivity.currentHour()), "3");
        sc.put("delimiter", "@");
        set("sc/" + S, sc);
        open(1, 1, 1, 1, 1, 1, 1, 1, 1);
        assertEquals(View.VISIBLE, act.findViewById(R.id.layNotification).getVisibility());
        assertEquals(act.getString(R.string.scheduleractive), ((TextView) act.findViewById(R.id.leftNotification)).getText().toString());
        assertFalse(tile(R.id.listaMain, 0).isEnabled());
        tap(R.id.listaOpc, 0);
        assertEquals(1L, get("mo/" + S + "/it"));
    }

    @Test // F5: the toolbar's help starts the tour; a closed session closes the screen and opens the launcher
    public void helpAndSessionEnd() {
        open(1, 1, 1, 1, 1, 1, 1, 1, 1);
        act.findViewById(R.id.bar_top_help).performClick();
        ViewGroup decor = (ViewGroup) act.getWindow().getDecorView();
        assertTrue(decor.getChildAt(decor.getChildCount() - 1) instanceof HighlightLayout);
        AuthManager.signOut();
        idle();
        assertTrue(act.isFinishing());
        assertEquals("com.pelrelio.parent.register.SplashPhoneKid", shadowOf((android.app.Application) app).getNextStartedActivity().getComponent().getClassName());
    }
}
